package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The state of a database cluster.
 */
public enum ObClusterStatus {
    /**
     * RUNNING is the only cluster state that can be named.
     */
    RUNNING,
}
