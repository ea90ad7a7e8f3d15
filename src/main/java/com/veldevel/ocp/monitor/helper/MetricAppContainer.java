/*
 * Keeps a thread-safe map from metric name to the application label derived from the exporter type
 * that first registered that metric.
 */
package com.veldevel.ocp.monitor.helper;

import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.constants.MetricAppLabel;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class MetricAppContainer {
    private final ConcurrentHashMap<String, MetricAppLabel> metric2app = new ConcurrentHashMap<>();

    /**
     * Returns empty for a metric that has not been registered.
     */
    public Optional<MetricAppLabel> findAppLabel(String metric) {
        if (!metric2app.containsKey(metric)) {
            return Optional.empty();
        }
        return Optional.ofNullable(metric2app.get(metric));
    }

    /**
     * putIfAbsent keeps the first label, so a later call with a different exporter type leaves it
     * unchanged.
     */
    public void addAppLabelIfAbsent(String metric, ExporterType exporterType) {
        metric2app.putIfAbsent(metric, MetricAppLabel.convertExporterType(exporterType));
    }
}
