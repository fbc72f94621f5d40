package com.jalvarel.rdservice.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtils {
    public static <T> T deserialize(Class<T> classOfT, String value) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(value, classOfT);
    }
}
