package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The state of an OceanBase cluster.
 */
public enum ObClusterStatus {
    RUNNING,
}
