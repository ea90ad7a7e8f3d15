package com.veldevel.ocp.core.constant.obproxy;

/**
 * The state of a proxy server.
 */
public enum ObproxyServerStatus {
    /**
     * A proxy server that is not RUNNING is UNAVAILABLE; there is no third state.
     */
    RUNNING,
    UNAVAILABLE,
}
