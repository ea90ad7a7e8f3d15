package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The dimension a metric class, group or meta is shown by. EMPTY is a metric with no dimension of
 * its own.
 */
public enum MetricDimension {
    /**
     * The only dimension defined; classes, groups and metas store it by name.
     */
    EMPTY,
}
