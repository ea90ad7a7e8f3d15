package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The state of an OceanBase server.
 */
public enum ObServerStatus {
    RUNNING,
}
