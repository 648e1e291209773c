package com.ralbefen.common.util;

/**
 * String checks shared by the converters.
 */
public class StringUtil {
	/**
	 * True for null, "" and a string of whitespace only.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
