package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;

import java.util.List;

import lombok.Data;

/**
 * A metric class with its metric groups in order.
 */
@Data
public class MetricClass {

    private Long id;

    private String key;

    private MetricDimension defaultDimension;

    /**
     * Held in order, so callers read the list as is, without sorting.
     */
    private List<MetricGroup> metricGroups;
}
