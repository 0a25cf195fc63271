package com.obnero.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;

/**
 * Shared JSON and Config conversions for the core entities.
 */
public class SerDeHelper {

    /**
     * Unknown properties are ignored, so a Config holding more keys than the bean still reads.
     */
    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    public static Config convertJsonToConfig(String json) {
        // HOCON parsing also accepts plain JSON, so JSON text converts straight into a Config.
        return ConfigFactory.parseString(json);
    }

    public static String convertConfigToJson(ConfigObject configObject) {
        // Concise rendering gives compact JSON, with no comments or formatting whitespace.
        return configObject.render(ConfigRenderOptions.concise());
    }
}
