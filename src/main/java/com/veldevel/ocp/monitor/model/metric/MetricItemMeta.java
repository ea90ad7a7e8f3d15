package com.veldevel.ocp.monitor.model.metric;

import lombok.Data;

/**
 * One metric shown by a visualization.
 */
@Data
public class MetricItemMeta {

    /**
     * All fields are plain strings and stay null until set.
     */
    private String key;

    private String name;

    private String description;

    private String unit;
}
