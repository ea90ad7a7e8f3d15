package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import lombok.Data;

/**
 * Filters of a visualization query; a null filter matches every visualization.
 */
@Data
public class QueryMonitorVisualizationsParam {

    /**
     * A metric class key, as in MonitorVisualizationParam's location.
     */
    private String location;

    private MonitorItemType type;

    /**
     * Part of the stored or the localized name, matched ignoring case.
     */
    private String name;
}
