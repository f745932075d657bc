/*
 * Computes lowercase hex MD5 strings.
 */
package com.raldator.sdk.app.util;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex characters; null when it cannot be made.
     */
    public static String MD5(String text) {
        try {
            // Encoding with explicit UTF-8 makes the digest the same on every device default
            // charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0..255, so the byte -1 prints as
                // "ff" and not as a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
