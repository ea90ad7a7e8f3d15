package com.veldevel.ocp.monitor.model.dashboard;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric that a dashboard panel can draw; dimension is that of its metric item, empty when it
 * has none.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardMetricMeta {

    private String metric;

    private String name;

    private String description;

    private String unit;

    /**
     * Kept as a string so that the empty value can mean no dimension.
     */
    private String dimension;
}
