package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One metric of a query before its expression is filled: labels, group-by labels, and range and
 * step in epoch seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RawInnerQueryParam {

    private String metric;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    private Long startTime;

    private Long endTime;

    /**
     * Same seconds unit as startTime and endTime; all three are boxed and may be null until
     * filled.
     */
    private Long step;

    private QueryRouteType routeType;
}
