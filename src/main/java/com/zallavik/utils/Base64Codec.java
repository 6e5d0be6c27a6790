/*
 * Standard Base64 with padding, not the URL-safe form; decode throws IllegalArgumentException on
 * malformed input.
 */
package com.zallavik.utils;

import java.util.Base64;

public class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(String value) {
        return Base64.getDecoder().decode(value);
    }

    public static String encodeToString(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }
}
