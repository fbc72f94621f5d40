package com.jalvarel.rdservice.misc;

public class ThreadUtils {
    public static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
