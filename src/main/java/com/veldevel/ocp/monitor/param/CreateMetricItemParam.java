/*
 * Carries the fields of a new metric item as Lombok-generated bean properties with equals,
 * hashCode and toString; it holds no checks of its own, so any field may arrive null until a
 * caller validates it.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.util.List;

import lombok.Data;

/**
 * A new metric item; only CUSTOM items can be created.
 */
@Data
public class CreateMetricItemParam {

    private String metric;

    private MonitorItemType type;

    private String expr;

    private List<String> collectItems;

    private MonitorItemDimension dimension;

    private MetricItemExprMode exprMode;

    private String unit;

    private String description;
}
