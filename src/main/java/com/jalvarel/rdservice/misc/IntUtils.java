package com.jalvarel.rdservice.misc;

public final class IntUtils {
    public static boolean isParceable(String input) {
        boolean parceable = false;

        try {
            Integer.parseInt(input);
            parceable = true;
        } catch (NumberFormatException nfe) {
            // Do nothing
        }

        return parceable;
    }

    public static int parse(String input) {
        return Integer.parseInt(input);
    }
}
