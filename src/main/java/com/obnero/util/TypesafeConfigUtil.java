/*
 * Returns the values of the object at configKey as a list, dropping their keys; a missing path
 * gives an empty list. The cast to T is unchecked, so a wrong T fails only where the elements are
 * used.
 */
package com.obnero.util;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TypesafeConfigUtil {
    public static <T> List<T> getValuesAsListIgnoringKey(Config config, String configKey) {
        if (config.hasPath(configKey)) {
            return config.getObject(configKey).values().stream()
                    .map(configValue -> (T) configValue.unwrapped())
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
