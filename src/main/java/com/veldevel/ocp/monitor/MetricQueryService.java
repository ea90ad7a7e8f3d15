package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.List;
import java.util.Map;

/**
 * Answers metric queries from one place: the local store, Prometheus or SLS. Times are epoch
 * seconds.
 */
public interface MetricQueryService {

    /**
     * The MetricServiceType value of this service.
     */
    String queryServiceType();

    /**
     * Fails when the service's settings cannot work; true otherwise.
     */
    boolean validateProperties();

    /**
     * Evaluates the expression as given, with nothing filled from a metric item; points run from
     * startTime to endTime, step apart.
     */
    List<OcpPrometheusQueryResult> evalExpr(String expr, long startTime, long endTime, long step);

    /**
     * The series of the metric's item expression filled from the param; empty when the metric has
     * no item.
     */
    List<OcpPrometheusQueryResult> queryMetric(MetricQueryParam param);

    /**
     * The series of each metric, keyed by metric.
     */
    Map<String, List<OcpPrometheusQueryResult>> queryMetrics(MetricQueryParams params);

    /**
     * Keyed by metric like queryMetrics, but for batch params.
     */
    Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(BatchMetricQueryParams params);
}
