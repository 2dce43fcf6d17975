package com.zendavel.vwcp.util;

import java.lang.module.ModuleDescriptor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserUtil {
	
	// Optional letter prefix, then a version such as 4.2.10 captured in group 1
	private static final String firmwarePattern = "[a-zA-Z]*([0-9]+\\.[0-9]+\\.[0-9]+).*";
	
	public static String parseFirmware(String firmware) {
		// find() can start anywhere, so "FW-4.2.10b" gives 4.2.10. A string without an x.y.z
		// version is returned unchanged.
		Pattern pat = Pattern.compile(firmwarePattern);
		Matcher mat = pat.matcher(firmware);
		if (mat.find()) {
			return mat.group(1);
		}else{
			return firmware;
		}
	}

	// Compares versions such as 4.2.10 number by number (as text where one is not such a version)
	public static int compareVersion(String version, String other) {
		if (!version.matches("[0-9]+(\\.[0-9]+)*") || !other.matches("[0-9]+(\\.[0-9]+)*")) {
			return version.compareTo(other);
		}
		// Compares numbers, so 4.2.10 comes after 4.2.9, whereas a text compare would put it
		// before.
		return ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(other));
	}

}
