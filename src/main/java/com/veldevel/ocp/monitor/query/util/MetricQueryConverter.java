/*
 * Static helpers that flatten the three query param shapes into a list of RawInnerQueryParam, one
 * per metric. Times go from OffsetDateTime to epoch seconds, and the interval becomes the step
 * unchanged, so a null interval gives a null step.
 */
package com.veldevel.ocp.monitor.query.util;

import com.veldevel.ocp.monitor.model.RawInnerQueryParam;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns query params into one raw param per metric, with times in epoch seconds and the interval
 * as step.
 */
public class MetricQueryConverter {

    /**
     * Only static methods, so no instances are made.
     */
    private MetricQueryConverter() {
    }

    /**
     * Start and end must be set, or toEpochSecond is reached on null and throws. Any fraction of a
     * second is dropped: 12:00:00.900 and 12:00:00 give the same second.
     */
    public static RawInnerQueryParam paramToInnerParam(MetricQueryParam param) {
        return RawInnerQueryParam.builder().metric(param.getMetric()).prometheusLabels(param.getPrometheusLabels())
                .groupBy(param.getGroupBy()).startTime(param.getStartTime().toEpochSecond())
                .endTime(param.getEndTime().toEpochSecond()).step(param.getInterval())
                .routeType(param.getRouteType()).build();
    }

    /**
     * Without a metrics list the result is empty instead of failing. With metrics ["a", "b"] it
     * gives two params that differ only in metric, each with the shared labels, group-by, range,
     * step and route type.
     */
    public static List<RawInnerQueryParam> paramsToInnerParams(MetricQueryParams params) {
        if (params.getMetrics() == null) {
            return Collections.emptyList();
        }
        return params.getMetrics().stream().map(metric -> RawInnerQueryParam.builder().metric(metric)
                .prometheusLabels(params.getPrometheusLabels()).groupBy(params.getGroupBy())
                .startTime(params.getStartTime().toEpochSecond()).endTime(params.getEndTime().toEpochSecond())
                .step(params.getInterval()).routeType(params.getRouteType()).build()).collect(Collectors.toList());
    }

    /**
     * The batch's route type replaces each item's.
     */
    public static List<RawInnerQueryParam> batchToInnerParams(BatchMetricQueryParams params) {
        // Items keep their order. A null item list throws here.
        return params.getItems().stream().map(item -> {
            RawInnerQueryParam raw = paramToInnerParam(item);
            raw.setRouteType(params.getRouteType());
            return raw;
        }).collect(Collectors.toList());
    }
}
