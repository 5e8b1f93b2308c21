package com.netease.book.util;

import java.util.Map;

public class ModelUtils {

    /**
     * The value under key, or null when the map is null or has no such key.
     */
    public static Object getValue(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        // A key mapped to null also gives null, which cannot be told apart from a missing key.
        return map.get(key);
    }
}
