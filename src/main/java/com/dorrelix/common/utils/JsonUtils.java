/*
 * One shared Gson serializes and parses JSON; a JsonParseException, or a subclass of it, is turned
 * into null instead of being thrown.
 */
package com.dorrelix.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** Returns null for empty or unreadable JSON. */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
