package com.veldevel.ocp.obops.resource.model;

import com.veldevel.ocp.obops.tenant.model.UnitConfig;

import lombok.Data;

/**
 * A unit of a cluster: a tenant's resources on one server, with its config.
 */
@Data
public class UnitInfo {

    private Long obUnitId;

    private String tenantName;

    private String svrIp;

    private String status;

    private UnitConfig unitConfig;
}
