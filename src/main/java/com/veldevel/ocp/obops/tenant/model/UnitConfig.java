package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/**
 * The resources of each unit using a config.
 */
@Data
public class UnitConfig {

    private String name;

    private Double maxCpuCoreCount;

    private Long maxMemoryByte;
}
