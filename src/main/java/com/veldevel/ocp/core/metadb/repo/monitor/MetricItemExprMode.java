package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * How a metric item's expression was written: filled in from an expression template of its
 * collect item's feature, or written by hand as PromQL.
 */
public enum MetricItemExprMode {
    /**
     * TEMPLATE depends on the collect item's feature; PROMQL does not.
     */
    TEMPLATE,
    PROMQL,
}
