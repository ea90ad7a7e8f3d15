package com.veldevel.ocp.core.constant.obproxy;

/**
 * The state of a proxy cluster: RUNNING when it has servers and all of them run.
 */
public enum ObproxyClusterStatus {
    /**
     * ABNORMAL covers every other case, including a cluster with no servers.
     */
    RUNNING,
    ABNORMAL,
}
