package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The state of a database server.
 */
public enum ObServerStatus {
    /**
     * RUNNING is the only server state that can be named.
     */
    RUNNING,
}
