package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric series: its name and labels. Equal name and labels make equal metrics.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Metric {

    private String name;

    /**
     * Equality reaches into MetricLabels, which compares its pairs whatever order they were added
     * in.
     */
    private MetricLabels labels;
}
