/*
 * Flattens a String map into one string, with "%%%" between key and value and "###" between
 * entries, and parses such a string back. Keys and values must not contain either marker.
 */
package com.obnero.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MapUtil {
    private static String keyValueSeparator = "%%%";
    private static String itemSeparator = "###";

    public static String toString(Map<String, String> map) {
        return map.entrySet().stream()
                .map(stringStringEntry -> stringStringEntry.getKey() + keyValueSeparator + stringStringEntry.getValue())
                .collect(Collectors.joining(itemSeparator));
    }

    /**
     * "a%%%1###b%%%2" gives {a=1, b=2}. Null gives an empty map, and a repeated key makes toMap
     * throw IllegalStateException.
     */
    public static Map<String, String> fromString(String mapAsString) {
        if (mapAsString == null) return new HashMap<>();
        return Arrays.stream(mapAsString.split(itemSeparator))
                .map(s -> s.split(keyValueSeparator))
                .collect(Collectors.toMap(o -> o[0], o -> o[1]));
    }

    public static void main(String[] args) {
    }

}
