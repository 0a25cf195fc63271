/*
 * Checks that getValuesAsListIgnoringKey returns the value of every entry under a Config object,
 * dropping the keys, and an empty list for a missing path.
 */
package com.obnero.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TypesafeConfigUtilTest {

    @Test
    public void valuesUnderKeyAsList() {
        Config config = ConfigFactory.parseString("hosts { first = a, second = b }");
        List<String> values = TypesafeConfigUtil.getValuesAsListIgnoringKey(config, "hosts");
        // Compared as a set because entry order is not relied on; the size check that follows then
        // rules out duplicates.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(values));
        assertEquals(2, values.size());
        assertTrue(TypesafeConfigUtil.getValuesAsListIgnoringKey(config, "missing").isEmpty());
    }
}
