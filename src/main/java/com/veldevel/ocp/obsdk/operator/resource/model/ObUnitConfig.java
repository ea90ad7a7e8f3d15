package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.Data;

/**
 * A unit config of a cluster: CPU cores and memory bytes of each unit using it.
 */
@Data
public class ObUnitConfig {

    private Long unitConfigId;

    private String name;

    private Double maxCpu;

    private Long maxMemory;
}
