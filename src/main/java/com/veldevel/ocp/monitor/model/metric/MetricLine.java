package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value of a metric at a time in epoch seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricLine {

    /**
     * Carries the whole Metric, so the lines of one series share name and labels.
     */
    private Metric metric;

    private Long timestamp;

    private Double value;
}
