package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.TopMetricValue;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.List;

/**
 * Metric values for the realtime monitor.
 */
public interface MetricService {

    /**
     * The params' metrics through the query service of the configured type: one value per series
     * and metric, the series' last point.
     */
    List<TopMetricValue> queryRealtimeTopMetrics(MetricQueryParams params);
}
