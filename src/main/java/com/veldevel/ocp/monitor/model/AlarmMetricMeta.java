package com.veldevel.ocp.monitor.model;

import lombok.Data;

/**
 * A metric meta as alarms see it: its metric, its app and its comma-separated label names.
 */
@Data
public class AlarmMetricMeta {

    private Long id;

    private String key;

    private String name;

    private String description;

    private String unit;

    private String app;

    /**
     * The label names in one string; split it on commas to get them.
     */
    private String labels;
}
