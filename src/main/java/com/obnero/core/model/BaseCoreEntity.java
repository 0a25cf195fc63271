/*
 * Default JSON, map and Typesafe Config conversions for entity beans, all done through Jackson.
 * toMap uses a plain ObjectMapper, while toJson and fromConfig use the mapper from SerDeHelper.
 * Entities get toMap, toJson and toConfig by implementing the interface; fromConfig is static.
 */
package com.obnero.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;

import java.io.IOException;
import java.util.Map;

public interface BaseCoreEntity {

    default Map<String, Object> toMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> props = mapper.convertValue(this, Map.class);
        return props;

    }

    default String  toJson(){

        ObjectMapper mapper = SerDeHelper.createObjectMapper();
        try {
            return  mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Error converting app management entity to json",e);
        }
    }

    default Config toConfig(){
        return SerDeHelper.convertJsonToConfig(this.toJson());
    }

    /**
     * Renders the config root to JSON and binds it to the class. A read failure is rethrown as an
     * unchecked RuntimeException.
     */
    public static <T> T fromConfig(Config dbConfig, Class<T> clazz){
            String strJson = SerDeHelper.convertConfigToJson(dbConfig.root());
            ObjectMapper mapper = SerDeHelper.createObjectMapper();
            try {
                return mapper.readValue(strJson,clazz);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }

}
