package com.jalvarel.rdservice.misc;

import java.nio.charset.Charset;

public final class Encryption {
    public static String encryptDecrypt(String toEncrypt) {
        return encryptDecrypt(toEncrypt.getBytes(Charset.forName("UTF-8")));
    }

    public static String encryptDecrypt(byte[] input) {
        final String key = "";

        char[] keyChars = key.toCharArray();
        byte[] output = new byte[input.length];

        // XOR each byte with the key, repeating the key as needed
        for (int i = 0; i < output.length; i++) {
            output[i] = (byte) (input[i] ^ keyChars[i % keyChars.length]);
        }

        return new String(output, Charset.forName("UTF-8"));
    }
}
