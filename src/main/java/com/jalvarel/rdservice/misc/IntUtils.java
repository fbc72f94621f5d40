package com.jalvarel.rdservice.misc;

public final class IntUtils {
    public static boolean isParsable(String input) {
        boolean parsable = false;

        try {
            Integer.parseInt(input);
            parsable = true;
        } catch (NumberFormatException nfe) {
            // Do nothing
        }

        return parsable;
    }

    public static int parse(String input) {
        return Integer.parseInt(input);
    }
}
