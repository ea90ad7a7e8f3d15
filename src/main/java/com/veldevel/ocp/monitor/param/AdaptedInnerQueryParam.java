package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query ready to evaluate: the metric it answers, its filled expression and the range and step
 * in epoch seconds. It is also the body sent between nodes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdaptedInnerQueryParam {

    private String metric;

    private String expression;

    /**
     * Epoch seconds, as is endTime.
     */
    private Long startTime;

    private Long endTime;

    private Long step;

    private QueryRouteType routeType;
}
