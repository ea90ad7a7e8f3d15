package com.veldevel.ocp.core.constant.compute;

/**
 * What a host serves: servers of an OceanBase cluster or OBProxy servers.
 */
public enum HostServiceType {
    OB_CLUSTER,
    OB_PROXY,
}
