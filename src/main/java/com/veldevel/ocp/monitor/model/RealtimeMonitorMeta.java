package com.veldevel.ocp.monitor.model;

import lombok.Data;

/**
 * A metric of the realtime monitor; scope is the name of a RealtimeMonitorMetricScope.
 */
@Data
public class RealtimeMonitorMeta {

    private Long id;

    private String metric;

    private String scope;

    /**
     * Version bounds are kept as strings and are not parsed here.
     */
    private String minVersion;

    private String maxVersion;
}
