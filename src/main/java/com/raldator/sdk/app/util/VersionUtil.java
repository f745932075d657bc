/*
 * Compares dotted version names numerically.
 */
package com.raldator.sdk.app.util;

public class VersionUtil {

    /**
     * Compares two dotted version names part by part as numbers, a missing part counting as 0:
     * 0 when equal, 1 when installed is newer, -1 when it is older. For example ("1.10", "1.9") gives 1.
     */
    public static int isLatest(String installed, String required) {
        // String.valueOf turns null into "null", which has no digits, so a null version compares
        // as 0.
        String[] a = String.valueOf(installed).split("\\.");
        String[] b = String.valueOf(required).split("\\.");
        // The loop runs over the longer of the two, so "1.2.3" against "1.2" compares 3 with a
        // missing 0 and returns 1.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = part(a, i) - part(b, i);
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        // Non-digits are stripped, so "2b" counts as 2 and "beta" as 0. A part too long for an int
        // makes parseInt throw.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
