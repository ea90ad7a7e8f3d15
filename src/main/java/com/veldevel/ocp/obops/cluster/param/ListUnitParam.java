package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

/**
 * Which units of a cluster to list: those of the tenant with this id, or all when null.
 */
@Data
@Builder
public class ListUnitParam {

    private Long tenantId;
}
