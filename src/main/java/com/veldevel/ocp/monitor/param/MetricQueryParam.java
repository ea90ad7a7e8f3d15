package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query of one metric over a time range: its labels, group-by labels and step (interval, in
 * seconds).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParam {

    private String metric;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    /**
     * Passed on as epoch seconds, so sub-second parts are dropped.
     */
    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long interval;

    @Builder.Default
    private QueryRouteType routeType = QueryRouteType.NOT_ROUTED;
}
