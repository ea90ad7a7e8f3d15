package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;

import java.util.List;

import lombok.Data;

/**
 * A metric group of a metric class with its metric metas in order.
 */
@Data
public class MetricGroup {

    private Long id;

    private String key;

    private String className;

    private String name;

    private String description;

    /**
     * Boxed, so a group read without an order has null here; sorting on it must allow for null.
     */
    private Integer order;

    private MetricDimension dimension;

    private List<MetricMeta> metrics;
}
