/*
 * Passes strategy data through unchanged: decrypt returns its data argument as is, whatever key is
 * given, so a null input stays null.
 */
package com.daltarel.data;

/**
 * The strategy data's cipher. Its algorithm and key are not in this tree, and hidden payloads are not decoded
 * (DEVELOPERS.md), so the data is read as the plain text it is stored in.
 */
public class CryptoUtil {
    public static final char[] KEY = new char[0];

    public static String decrypt(String data, String key) {
        return data;
    }
}
