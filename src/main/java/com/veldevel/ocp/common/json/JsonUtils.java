package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * JSON writing and reading with one shared mapper.
 */
@Slf4j
public final class JsonUtils {

    /**
     * Jackson's mapper is thread-safe once built, so one instance serves every thread;
     * findAndAddModules registers the Jackson modules found on the classpath.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().findAndAddModules().build();

    private JsonUtils() {
    }

    /**
     * Null when the value cannot be written.
     */
    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            log.warn("Write JSON failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Reads an object of the class; null when the text is null or not such an object.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // The JSON text "null" also gives null.
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            log.warn("Read JSON failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Reads a JSON array of the class's objects; null when the text is null or not such an array.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // The collection type carries the element class, so items are read as that class, not
            // as plain maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (Exception e) {
            log.warn("Read JSON list failed: {}", e.getMessage());
            return null;
        }
    }
}
