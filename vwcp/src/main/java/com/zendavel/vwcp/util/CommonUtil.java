package com.zendavel.vwcp.util;

public class CommonUtil {

	// The version x.y.z of a firmware string
	public static String parseFirmware(String firmware) {
		return ParserUtil.parseFirmware(firmware);
	}

	// A WWPN as colon-separated hex bytes, e.g. 21:00:00:24:ff:4c:1d:2e
	public static String wwpnLongToString(long wwpn) {
		// %016x zero-pads to 16 hex digits, and the lookahead keeps a colon off the last pair. For
		// example, 0x2100 gives 00:00:00:00:00:00:21:00.
		return String.format("%016x", wwpn).replaceAll("(..)(?!$)", "$1:");
	}
}
