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

    /**
     * The app the metric belongs to (a MetricAppLabel name); empty fits any.
     */
    private String app;

    /**
     * Primitive, so it reads false when never set.
     */
    private boolean displayByDefault;

    private Integer order;

    private VersionTarget versionTarget;

    /**
     * The bounds of versionTarget's version, kept as strings and not compared here.
     */
    private String minVersion;

    private String maxVersion;
}
