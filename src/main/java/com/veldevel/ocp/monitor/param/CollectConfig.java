package com.veldevel.ocp.monitor.param;

import java.util.Map;

import lombok.Data;

/**
 * One custom SQL collect config as the host agents read it. Two configs are equal when every
 * field is.
 */
@Data
public class CollectConfig {

    /**
     * Equality compares the maps by content, so the key order in metrics and tags does not matter.
     */
    private String name;

    private String sql;

    /**
     * The names of the values the agent fills into the placeholders, comma separated, in order.
     */
    private String params;

    /**
     * Metric name to the result column holding its value.
     */
    private Map<String, String> metrics;

    /**
     * Label name to the result column holding its value.
     */
    private Map<String, String> tags;

    private String minObVersion;

    private String maxObVersion;

    private String conditions;

    private boolean enableCache;

    private Long cacheExpire;
}
