package com.veldevel.ocp.monitor.constants;

import lombok.Getter;

/**
 * Where metric queries are answered: the local store, a Prometheus server or SLS.
 */
@Getter
public enum MetricServiceType {
    LOCAL("local"),
    PROMETHEUS("prometheus"),
    SLS("sls");

    private final String value;

    MetricServiceType(String value) {
        this.value = value;
    }

    /**
     * The type whose value equals the given one, ignoring case.
     */
    public static MetricServiceType fromValue(String value) {
        for (MetricServiceType type : values()) {
            // A null value matches no type and ends in the exception below.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown metric service type: " + value);
    }

    /**
     * Unlike fromValue, a null or unknown value gives false here instead of throwing.
     */
    public static boolean isLocal(String value) {
        return LOCAL.value.equalsIgnoreCase(value);
    }

    public static boolean isPrometheus(String value) {
        return PROMETHEUS.value.equalsIgnoreCase(value);
    }

    public static boolean isSls(String value) {
        return SLS.value.equalsIgnoreCase(value);
    }
}
