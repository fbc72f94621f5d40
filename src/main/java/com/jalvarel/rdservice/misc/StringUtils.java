/*
 * Small string helpers. join puts the separator only between items, so {"a","b"} with "," gives
 * "a,b" and an empty array gives an empty string.
 */
package com.jalvarel.rdservice.misc;

public final class StringUtils {
    public static boolean isNullOrEmpty(String input) {
        return input == null || input.isEmpty();
    }

    public static String join(String separator, String[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
