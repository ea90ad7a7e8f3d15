package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.monitor.model.metric.MetricItemMeta;

import java.util.List;

import lombok.Data;

/**
 * A visualization to create, or to put in place of the one with this id.
 */
@Data
public class MonitorVisualizationParam {

    /**
     * When set, the visualization with this id is replaced as a whole, not field by field.
     */
    private Long id;

    /**
     * The key of the metric class the visualization is shown in.
     */
    private String location;

    private MonitorItemType type;

    private String name;

    private String description;

    /**
     * When null, the default dimension of the metric class.
     */
    private MetricDimension dimension;

    /**
     * The metrics the visualization shows, kept as metric item metas.
     */
    private List<MetricItemMeta> metricItems;
}
