/*
 * Forwards each MetricQueryService call to the implementation that matches the configured service
 * type, and keeps no state of its own. The type is read and the implementation looked up again on
 * every call, so a change of the property takes effect from the next call on. Two calls made one
 * after the other may therefore reach different implementations, and a type with no implementation
 * fails only the calls made while it is set.
 */
package com.veldevel.ocp.monitor.query;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The metric query service bean: each call goes to the helper's service of the type the property
 * manager holds at that moment.
 */
@Service
public class MetricQueryServiceDelegate implements MetricQueryService {

    /**
     * Lazy injects a proxy here, so the helper bean is resolved when it is first used rather than
     * when this bean is created.
     */
    @Lazy
    @Autowired
    private MetricQueryServiceHelper metricQueryServiceHelper;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * If the helper has no service for the type, Validate.notNull throws a NullPointerException
     * carrying the type in its message, so the call fails before any query is made.
     */
    private MetricQueryService current() {
        String type = propertyManager.getMetricServiceType();
        MetricQueryService service = metricQueryServiceHelper.getMetricQueryService(type);
        Validate.notNull(service, "no metric query service of type " + type);
        return service;
    }

    /**
     * Answers the type of the implementation in use at the moment of the call, not a fixed type of
     * this bean.
     */
    @Override
    public String queryServiceType() {
        return current().queryServiceType();
    }

    @Override
    public boolean validateProperties() {
        return current().validateProperties();
    }

    @Override
    public List<OcpPrometheusQueryResult> evalExpr(String expr, long startTime, long endTime, long step) {
        return current().evalExpr(expr, startTime, endTime, step);
    }

    @Override
    public List<OcpPrometheusQueryResult> queryMetric(MetricQueryParam param) {
        return current().queryMetric(param);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryMetrics(MetricQueryParams params) {
        return current().queryMetrics(params);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(BatchMetricQueryParams params) {
        return current().batchQueryMetric(params);
    }
}
