package com.veldevel.ocp.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;

/**
 * Reading files on the class path.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The UTF-8 text of the class path resource.
     */
    public static String loadResource(String path) throws IOException {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
