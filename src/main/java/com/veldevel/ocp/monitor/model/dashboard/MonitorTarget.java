package com.veldevel.ocp.monitor.model.dashboard;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;

import lombok.Data;

/**
 * A resource a panel draws its metrics for. clusterId, tenantId and hostId are metadb ids;
 * obClusterId and obTenantId are the ids inside the cluster.
 */
@Data
public class MonitorTarget {

    private MetricScope objectType;

    /**
     * All ids are boxed, so a target for a cluster can leave the tenant and host ids null.
     */
    private Long clusterId;

    private String clusterName;

    private Long obClusterId;

    private Long tenantId;

    private String tenantName;

    private Long obTenantId;

    private Long hostId;

    private String svrIp;
}
