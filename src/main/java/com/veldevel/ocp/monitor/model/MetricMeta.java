package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;

import lombok.Data;

/**
 * One metric of a metric group, with the version bounds of its version target.
 */
@Data
public class MetricMeta {

    private Long id;

    private String key;

    private String name;

    private String description;

    private String unit;

    private Integer order;

    private VersionTarget versionTarget;

    private String minVersion;

    private String maxVersion;
}
