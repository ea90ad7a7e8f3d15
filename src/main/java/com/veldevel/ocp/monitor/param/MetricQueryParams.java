package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * The realtime step. A window shorter than this uses its own length, so that one point covers
     * it.
     */
    private static final long REALTIME_STEP_SECONDS = 60L;

    private List<String> metrics;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long interval;

    @Builder.Default
    private QueryRouteType routeType = QueryRouteType.NOT_ROUTED;

    private boolean queryAsync;

    /**
     * The query of the realtime monitor: comma-separated metrics and group-by labels over the
     * window, at a step of a minute (the whole window when shorter).
     */
    public static MetricQueryParams realtimeMetricParams(String metrics, String groupBy, OffsetDateTime startTime,
            OffsetDateTime endTime, List<OcpPrometheusLabel> labels) {
        // For example, a 30-second window gets interval 30 and a 10-minute window gets 60.
        return MetricQueryParams.builder()
                .metrics(splitTrimmed(metrics))
                .groupBy(splitTrimmed(groupBy))
                .startTime(startTime)
                .endTime(endTime)
                .interval(Math.min(REALTIME_STEP_SECONDS, Duration.between(startTime, endTime).getSeconds()))
                .prometheusLabels(labels)
                .build();
    }

    private static List<String> splitTrimmed(String names) {
        // Needs a non-null string. "a, b" gives [a, b], and an empty string gives one empty name.
        return Arrays.stream(names.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
