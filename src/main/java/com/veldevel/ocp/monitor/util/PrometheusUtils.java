package com.veldevel.ocp.monitor.util;

/**
 * Reading values as Prometheus writes them.
 */
public class PrometheusUtils {

    private PrometheusUtils() {
    }

    /**
     * The number a sample value holds, with +Inf and -Inf; NaN when it is not a number.
     */
    public static double parseDoubleSafely(String value) {
        if ("+Inf".equals(value)) {
            return Double.POSITIVE_INFINITY;
        }
        if ("-Inf".equals(value)) {
            return Double.NEGATIVE_INFINITY;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }
}
