package com.veldevel.ocp.obsdk.util;

/**
 * Comparisons of dotted versions such as "4.2.1.0": part by part as numbers (the leading digits of
 * a part, 0 when it has none), a missing part counting as 0.
 */
public final class ObSdkUtils {

    private ObSdkUtils() {
    }

    /**
     * True when version is the same as base or later.
     */
    public static boolean versionAfter(String version, String base) {
        return compareVersion(version, base) >= 0;
    }

    /**
     * True when version is the same as base or earlier.
     */
    public static boolean versionBefore(String version, String base) {
        return compareVersion(version, base) <= 0;
    }

    private static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int result = Long.compare(partValue(parts1, i), partValue(parts2, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long partValue(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        String part = parts[index];
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
