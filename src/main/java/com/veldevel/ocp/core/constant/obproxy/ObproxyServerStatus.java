package com.veldevel.ocp.core.constant.obproxy;

/**
 * The state of an OBProxy server.
 */
public enum ObproxyServerStatus {
    RUNNING,
    UNAVAILABLE,
}
