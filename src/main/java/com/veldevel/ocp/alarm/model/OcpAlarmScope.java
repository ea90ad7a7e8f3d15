package com.veldevel.ocp.alarm.model;

/**
 * The kind of resource an alarm metric is raised for.
 */
public enum OcpAlarmScope {
    CLUSTER,
    TENANT,
    HOST;

    /**
     * The constant of this name, or null when none has it.
     */
    public static OcpAlarmScope fromValue(String value) {
        // The match is exact and case-sensitive: "cluster" gives null, and so does null.
        for (OcpAlarmScope scope : values()) {
            if (scope.name().equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
