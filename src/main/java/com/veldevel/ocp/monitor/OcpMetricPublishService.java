package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.List;

/**
 * Publishes this program's own metric lines on its Prometheus endpoint.
 */
public interface OcpMetricPublishService {

    /**
     * Publishes lines collected every second-level interval; returns how many were published.
     */
    int publishSecond(List<MetricLine> lines);

    /**
     * Publishes lines collected every minute; returns how many were published.
     */
    int publishMinute(List<MetricLine> lines);
}
