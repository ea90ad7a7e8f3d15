package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.Data;

/**
 * A unit of a cluster: the resources of one tenant (by its id inside the cluster) on one server.
 */
@Data
public class ObUnit {

    private Long unitId;

    private Long tenantId;

    private String tenantName;

    private String svrIp;

    private Long unitConfigId;

    private String status;
}
