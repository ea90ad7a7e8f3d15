package com.veldevel.ocp.monitor.impl;

import com.veldevel.ocp.monitor.MonitorAsyncComputeService;
import com.veldevel.ocp.monitor.model.OcpPrometheusData;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.model.storage.ValueNode;
import com.veldevel.ocp.monitor.param.AsyncQueryParam;
import com.veldevel.ocp.monitor.storage.AsyncComputeDataDao;
import com.veldevel.ocp.monitor.storage.MeasurementIdPersistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A measurement (the filled expression of a query) has an id in `async_compute_metric_measurement`;
 * its precomputed values are the rows of `metric_data_async` whose record id and measurement id are
 * that id and whose interval is the query's step. Each row holds values one interval apart from its
 * window start; they make one series without labels.
 */
@Service
public class MonitorAsyncComputeServiceImpl implements MonitorAsyncComputeService {

    @Autowired
    private MeasurementIdPersistent measurementIdPersistent;

    @Autowired
    private AsyncComputeDataDao asyncComputeDataDao;

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryAsyncComputeResult(List<AsyncQueryParam> params) {
        // Keyed by the param's metric; a param with no measurement id or no values adds no entry.
        Map<String, List<OcpPrometheusQueryResult>> results = new HashMap<>();
        for (AsyncQueryParam param : params) {
            // a metric without an item has no measurement
            Long measurementId = param.getMeasurement() == null ? null
                    : measurementIdPersistent.queryMeasurementId(param.getMeasurement());
            if (measurementId == null) {
                continue;
            }
            LinkedList<OcpPrometheusData> data = new LinkedList<>();
            for (ValueNode node : asyncComputeDataDao.scan(measurementId, param.getStartTime(), param.getEndTime(),
                    param.getStep())) {
                // Rows of another measurement are skipped even if the scan returns them.
                if (!measurementId.equals(node.getMeasurementId())) {
                    continue;
                }
                for (int i = 0; i < node.getValues().length; i++) {
                    // The long cast keeps the product long. Example: start 1000, interval 60, i =
                    // 3 gives 1180.
                    long timestamp = node.getEpochSecondStart() + (long) i * node.getInterval();
                    double value = node.getValues()[i];
                    // A row can run past the end time, so later points are dropped; NaN marks a
                    // slot with no value.
                    if (timestamp <= param.getEndTime() && !Double.isNaN(value)) {
                        data.add(new OcpPrometheusData(timestamp, value));
                    }
                }
            }
            if (!data.isEmpty()) {
                OcpPrometheusMeasurement measurement =
                        new OcpPrometheusMeasurement(param.getMetric(), Collections.emptyMap());
                // Params sharing a metric append their series to the same list.
                results.computeIfAbsent(param.getMetric(), k -> new ArrayList<>())
                        .add(new OcpPrometheusQueryResult(measurement, data));
            }
        }
        return results;
    }
}
