package com.veldevel.ocp.obops.tenant.model;

import lombok.Value;

/**
 * A tenant told by its cluster's name and own id and its name; equal when all three are.
 */
@Value
public class ObTenantIdentity {

    String clusterName;

    Long obClusterId;

    String tenantName;
}
