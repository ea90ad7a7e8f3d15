package com.veldevel.ocp.monitor.query.util;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.monitor.model.RawInnerQueryParam;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;
import com.veldevel.ocp.monitor.param.AsyncQueryParam;
import com.veldevel.ocp.monitor.util.MetricExprUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fills a metric item's expression from a query: @LABELS with the query's label matchers,
 * @GBLABELS with its group-by labels and @INTERVAL with its step in seconds.
 */
@Component
public class QueryParamAdapter {

    @Autowired
    private MonitorMetricItemRepository monitorMetricItemRepository;

    /**
     * Null when the metric has no item.
     */
    public AdaptedInnerQueryParam adaptParam(RawInnerQueryParam param) {
        // The async look-up uses the same fill, so both see identical expression text.
        String expression = fillExpression(param);
        if (expression == null) {
            return null;
        }
        return AdaptedInnerQueryParam.builder().metric(param.getMetric()).expression(expression)
                .startTime(param.getStartTime()).endTime(param.getEndTime()).step(param.getStep())
                .routeType(param.getRouteType()).build();
    }

    /**
     * The look-up of precomputed results: the filled expression is the measurement, null when the
     * metric has no item.
     */
    public AsyncQueryParam adaptToAsyncQueryParam(RawInnerQueryParam param) {
        return AsyncQueryParam.builder().metric(param.getMetric()).measurement(fillExpression(param))
                .startTime(param.getStartTime()).endTime(param.getEndTime()).step(param.getStep()).build();
    }

    private String fillExpression(RawInnerQueryParam param) {
        // An unknown metric gives null, which both adapt methods pass on to their callers.
        String expr = monitorMetricItemRepository.findByMetric(param.getMetric())
                .map(MonitorMetricItemEntity::getExpr).orElse(null);
        if (expr == null) {
            return null;
        }
        // Each matcher becomes the key, the match's operator and the value in double quotes,
        // joined by commas. No labels leave @LABELS empty.
        String labels = param.getPrometheusLabels() == null ? "" : param.getPrometheusLabels().stream()
                .map(l -> l.getLabelKey() + l.getLabelMatch().getOperator() + "\"" + l.getLabelValue() + "\"")
                .collect(Collectors.joining(","));
        List<String> groupBy = param.getGroupBy();
        // No group-by labels leave @GBLABELS empty, which also removes the comma next to it.
        String groupLabels = groupBy == null ? "" : String.join(",", groupBy);
        // The step gets an "s" suffix. For example, step 60 fills @INTERVAL with "60s".
        return MetricExprUtils.getFilledGrafanaExpr(expr, labels, groupLabels, param.getStep() + "s");
    }
}
