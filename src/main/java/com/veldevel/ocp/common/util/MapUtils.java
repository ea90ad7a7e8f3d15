/*
 * Treats a null map the same as one with no entries.
 */
package com.veldevel.ocp.common.util;

import java.util.Map;

/**
 * Null-safe map checks.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
