/*
 * Holds three strings decoded from Base64 once, when the class is first loaded.
 */
package com.daltarel.encoding;

import android.util.Base64;

public class Base64Strings {
	
	public static final String firstString = decode("");
	public static final String secondString = decode("");
	public static final String thirdString = decode("");
	
	private static String decode(String s){
		// Uses Base64.DEFAULT and the platform default charset to turn the bytes into text.
		return new String(Base64.decode(s, Base64.DEFAULT));
	}
}
