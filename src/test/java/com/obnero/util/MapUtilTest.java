/*
 * Checks MapUtil's string form: key and value joined by %%%, entries joined by ### in map order,
 * read back into an equal map, and null read as an empty map.
 */
package com.obnero.util;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MapUtilTest {

    @Test
    public void mapGoesToStringAndBack() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("a%%%1###b%%%2", MapUtil.toString(map));
        assertEquals(map, MapUtil.fromString("a%%%1###b%%%2"));
        assertTrue(MapUtil.fromString(null).isEmpty());
    }
}
