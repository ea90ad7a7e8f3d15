package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The resource a realtime monitor metric is shown for.
 */
public enum RealtimeMonitorMetricScope {
    CLUSTER,
    ZONE,
    OBSERVER,
    OBPROXYCLUSTER,
    OBPROXYSERVER,
    TENANT,
    UNIT,
    HOST;

    /**
     * The constant of this name, or null when none has it.
     */
    public static RealtimeMonitorMetricScope fromValue(String value) {
        // Matches the exact, case-sensitive name, so "cluster" gives null. A null value also gives
        // null, where valueOf would throw.
        for (RealtimeMonitorMetricScope scope : values()) {
            if (scope.name().equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
