package com.veldevel.ocp.monitor.model.metric;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A visualization: a metric group shown in a location (a metric class), with its metrics.
 */
@Data
public class MonitorVisualization {

    private Long id;

    private String name;

    private String description;

    /**
     * The metric class the group is shown in, held as a string.
     */
    private String location;

    private OffsetDateTime gmtModified;

    private List<MetricItemMeta> metricItems;
}
