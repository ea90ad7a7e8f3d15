package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A look-up of precomputed results: the metric, the measurement they were computed for (the
 * filled expression) and the range and step in epoch seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncQueryParam {

    private String metric;

    /**
     * The filled expression, so a look-up only finds results computed for the same labels,
     * group-by labels and step.
     */
    private String measurement;

    private Long startTime;

    private Long endTime;

    private Long step;
}
