package com.veldevel.ocp.core.property;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Typed values of the program's settings, read from the Spring Environment on every call, so a
 * changed value is seen at once. Defaults are in application.yml.
 */
@Component
public class PropertyManager {

    private static final String METRIC_COLLECT_SECOND_INTERVAL = "ocp.monitor.collect.second-interval";
    private static final String METRIC_SERVICE_TYPE = "ocp.monitor.metric.service.type";
    private static final String METRIC_COLLECT_SERVICE_TYPE = "ocp.monitor.metric.collect.service.type";

    /** The type a switch set, which wins over the setting; null until a switch. */
    private volatile String metricServiceType;

    private volatile String metricCollectServiceType;

    @Autowired
    private Environment environment;

    /**
     * Seconds between two second-level collections.
     */
    public int getMetricCollectSecondInterval() {
        return environment.getRequiredProperty(METRIC_COLLECT_SECOND_INTERVAL, Integer.class);
    }

    /**
     * The MetricServiceType value of the service that answers metric queries.
     */
    public String getMetricServiceType() {
        return metricServiceType != null ? metricServiceType : environment.getRequiredProperty(METRIC_SERVICE_TYPE);
    }

    public void setMetricServiceType(String metricServiceType) {
        this.metricServiceType = metricServiceType;
    }

    /**
     * The MetricServiceType value of where metrics are collected to.
     */
    public String getMetricCollectServiceType() {
        return metricCollectServiceType != null ? metricCollectServiceType
                : environment.getRequiredProperty(METRIC_COLLECT_SERVICE_TYPE);
    }

    public void setMetricCollectServiceType(String metricCollectServiceType) {
        this.metricCollectServiceType = metricCollectServiceType;
    }
}
