/*
 * Converts between byte counts and readable capacity strings, and builds a comma-separated list of
 * enabled storage protocols. All three methods are static and share only the binary unit
 * constants, where each step up is a factor of 1024.
 */
package com.zendavel.vwcp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitUtil {
	
	private static String[] _levels = new String[] { "Bytes", "KB", "MB", "GB", "TB", "PB" };
	private static long KILO_BYTE = 1024;
	private static long MEGA_BYTE = 1024 * KILO_BYTE;
	private static long GIGA_BYTE = 1024 * MEGA_BYTE;
	private static long TERA_BYTE = 1024 * GIGA_BYTE;
	private static long PETA_BYTE = 1024 * TERA_BYTE;
	
	/**
	 * Picks the unit by taking floor(log base 1024) of the value. For example, 1536 gives
	 * floor(1.058) = 1, then 1536 / 1024 = 1.5, which formats as "1.500 KB".
	 */
	public static String convertToCapacityString(double capacity){
		if (capacity <= 0)
			return "0";

		// calculate magnitude
		Double index = Math.floor(Math.log(capacity) / Math.log(1024));

		// convert to corresponding level
		double db = capacity / Math.pow(1024, index.intValue());
		return String.format("%.3f ", db) + _levels[index.intValue()];
	}
	
	/**
	 * An nfs41Enabled value of 1 means NFS 4.1 is on, and -1 counts as unknown in the first check.
	 * Example: iSCSI true, NFS false, nfs41Enabled 1 and FC null gives "iSCSI, NFS 4.1".
	 */
	public static String convertToProtocolEnabledString(Boolean iscsiEnabled, Boolean nfsEnabled, int nfs41Enabled, Boolean fcEnabled){
		final String none_of_protocols_is_enabled = "None of protocols is enabled.";
		List<String> protocolList = new ArrayList<String>();

		if((iscsiEnabled == null || nfsEnabled == null) && nfs41Enabled == -1)
		{
			return none_of_protocols_is_enabled;
		}
		else if((iscsiEnabled == null || !iscsiEnabled) && (nfsEnabled == null || !nfsEnabled) && nfs41Enabled != 1 && (fcEnabled == null || !fcEnabled))
		{
			return none_of_protocols_is_enabled;
		}
		if(iscsiEnabled != null && iscsiEnabled){
			protocolList.add("iSCSI");
		}
		if(nfsEnabled != null && nfsEnabled){
			protocolList.add("NFS 3");
		}
		if(nfs41Enabled == 1){
			protocolList.add("NFS 4.1");
		}
		if(fcEnabled != null && fcEnabled){
			protocolList.add("FC");
		}
		String protocolString = "";
		for(String protocol : protocolList){
			// The first protocol gets no leading separator, so the output never starts with a
			// comma.
			if(protocolString == ""){
				protocolString += protocol;
			}
			else{
				protocolString += ", " + protocol;
			}
		}
		
		return protocolString;
	}
	
	public static double convertCapacityStringToByte(String capacity){
		// Matches a whole string such as "1.5 GB": an integer or decimal, at most one whitespace
		// character, then an optional unit. "1.5 GB" returns 1.5 × 1073741824 = 1610612736. Any
		// string that does not match returns 0.
		Pattern pattern = Pattern.compile("^(\\d+|\\d+\\.\\d+)\\s?([KMGTP]B)?$");
		Matcher matcher = pattern.matcher(capacity);
		if(matcher.find()){
			double dCapacity = Double.parseDouble(matcher.group(1));
			// no unit given, value is already in bytes
			if(matcher.group(2) == null){
				return dCapacity;
			}
			
			String unit = matcher.group(2);
			switch(unit){
			case "KB":
				return dCapacity * KILO_BYTE;
			case "MB":
				return dCapacity * MEGA_BYTE;
			case "GB":
				return dCapacity * GIGA_BYTE;
			case "TB":
				return dCapacity * TERA_BYTE;
			case "PB":
				return dCapacity * PETA_BYTE;
			default:
				return dCapacity;
			}
		}
		return 0;
	}
}
