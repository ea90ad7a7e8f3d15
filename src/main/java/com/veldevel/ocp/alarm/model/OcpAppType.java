package com.veldevel.ocp.alarm.model;

/**
 * The app an alarm metric belongs to.
 */
public enum OcpAppType {
    OCEANBASE,
    OBPROXY,
    OCP,
    LOG_SERVICE;

    /**
     * The constant of this name, or null when none has it.
     */
    public static OcpAppType fromValue(String value) {
        // The match is exact and case-sensitive: "oceanbase" gives null, and so does null.
        for (OcpAppType appType : values()) {
            if (appType.name().equals(value)) {
                return appType;
            }
        }
        return null;
    }
}
