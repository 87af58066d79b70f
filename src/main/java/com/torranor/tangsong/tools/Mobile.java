package com.torranor.tangsong.tools;

/**
 * Checks of the phone number typed at login.
 */
public class Mobile {
	// A mainland mobile number: 11 digits, 1 then 3-9.
	public static boolean isPhoneNumber(String str) {
		return str.matches("1[3-9]\\d{9}");
	}

	// Digits only, at least one.
	public static boolean isNumeric(String str) {
		return str.matches("[0-9]+");
	}
}
