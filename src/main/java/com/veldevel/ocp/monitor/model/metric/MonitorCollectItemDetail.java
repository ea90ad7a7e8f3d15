package com.veldevel.ocp.monitor.model.metric;

import lombok.Data;

/**
 * The SQL of a collect item and its server version bounds.
 */
@Data
public class MonitorCollectItemDetail {

    private String name;

    /**
     * Version bounds are plain strings; nothing here compares them.
     */
    private String minObVersion;

    private String maxObVersion;

    private String collectSql;

    private String conditions;
}
