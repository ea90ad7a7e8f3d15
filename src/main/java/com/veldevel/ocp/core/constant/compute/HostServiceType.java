package com.veldevel.ocp.core.constant.compute;

/**
 * What a host serves: servers of a database cluster or proxy servers.
 */
public enum HostServiceType {
    /**
     * Cluster servers and proxy servers are the only two kinds of service a host can have.
     */
    OB_CLUSTER,
    OB_PROXY,
}
