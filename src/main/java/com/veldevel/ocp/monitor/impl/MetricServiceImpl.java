/*
 * Turns each series from the metric query service into one TopMetricValue that carries the metric
 * key, the series labels and the value of its last point.
 */
package com.veldevel.ocp.monitor.impl;

import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.TopMetricValue;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetricServiceImpl implements MetricService {

    @Autowired
    private MetricQueryService metricQueryService;

    @Override
    public List<TopMetricValue> queryRealtimeTopMetrics(MetricQueryParams params) {
        List<TopMetricValue> values = new ArrayList<>();
        // Output order follows the iteration order of the returned map, then the order of each
        // metric's series list.
        for (Map.Entry<String, List<OcpPrometheusQueryResult>> entry : metricQueryService.queryMetrics(params)
                .entrySet()) {
            for (OcpPrometheusQueryResult series : entry.getValue()) {
                // The final element of the data list is used. For example, points 3.0 then 5.5
                // give 5.5. An empty series still yields an entry, with a null value.
                Double last = series.getData().isEmpty() ? null
                        : series.getData().get(series.getData().size() - 1).getValue();
                values.add(new TopMetricValue(entry.getKey(), series.getMeasurement().getLabels(), last));
            }
        }
        return values;
    }
}
