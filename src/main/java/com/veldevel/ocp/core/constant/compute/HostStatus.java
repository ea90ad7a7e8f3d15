package com.veldevel.ocp.core.constant.compute;

/**
 * The state of a host.
 */
public enum HostStatus {
    /**
     * Stored by name in compute_host.status, so renaming a constant stops existing rows from
     * loading.
     */
    ONLINE,
    OFFLINE,
}
