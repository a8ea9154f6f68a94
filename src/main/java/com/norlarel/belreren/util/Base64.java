package com.norlarel.belreren.util;

/**
 * Base64 for the licence check: unwrapped text with padding, as the licence server's signatures
 * and AESObfuscator's stored values use.
 */
public class Base64 {

    /** The package of the licensing library, the leading part of AESObfuscator's header. */
    private static final String LVL_PACKAGE = "com.android.vending.licensing.";

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /** Whitespace is skipped; bad input throws IllegalArgumentException. */
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    public static String getLvlPackage() {
        return LVL_PACKAGE;
    }
}
