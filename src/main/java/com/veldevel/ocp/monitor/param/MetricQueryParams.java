package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query of several metrics sharing labels, group-by labels, time range and step (interval, in
 * seconds). With queryAsync, precomputed results are taken when there are any.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParams {

    private List<String> metrics;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long interval;

    @Builder.Default
    private QueryRouteType routeType = QueryRouteType.NOT_ROUTED;

    private boolean queryAsync;
}
