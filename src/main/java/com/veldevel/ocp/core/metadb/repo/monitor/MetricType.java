package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The kind of a metric class within its scope. The code names no kind, so NORMAL is the one kind
 * that the stored classes have.
 */
public enum MetricType {
    /**
     * Stored by name in metric_class.type.
     */
    NORMAL,
}
