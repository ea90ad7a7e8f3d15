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
    /**
     * A key prefix that each realtime getter extends; for example, "enabled" gives
     * ocp.monitor.realtime.enabled.
     */
    private static final String REALTIME = "ocp.monitor.realtime.";

    /** The type a switch set, which wins over the setting; null until a switch. */
    private volatile String metricServiceType;

    /**
     * Follows the same rule as metricServiceType. It is volatile so a value set on one thread is
     * seen by readers on others.
     */
    private volatile String metricCollectServiceType;

    @Autowired
    private Environment environment;

    /**
     * Seconds between two second-level collections.
     */
    public int getMetricCollectSecondInterval() {
        // Throws IllegalStateException when the key is absent; a non-integer value fails
        // conversion.
        return environment.getRequiredProperty(METRIC_COLLECT_SECOND_INTERVAL, Integer.class);
    }

    /**
     * The MetricServiceType value of the service that answers metric queries.
     */
    public String getMetricServiceType() {
        // Once the switch is set, later changes to the setting are hidden; setting null makes the
        // setting visible again.
        return metricServiceType != null ? metricServiceType : environment.getRequiredProperty(METRIC_SERVICE_TYPE);
    }

    public void setMetricServiceType(String metricServiceType) {
        // Null makes reads go back to the Environment value.
        this.metricServiceType = metricServiceType;
    }

    /**
     * The MetricServiceType value of where metrics are collected to.
     */
    public String getMetricCollectServiceType() {
        // Once the switch is set, later changes to the setting are hidden; setting null makes the
        // setting visible again.
        return metricCollectServiceType != null ? metricCollectServiceType
                : environment.getRequiredProperty(METRIC_COLLECT_SERVICE_TYPE);
    }

    public void setMetricCollectServiceType(String metricCollectServiceType) {
        this.metricCollectServiceType = metricCollectServiceType;
    }

    /**
     * The realtime monitor's main switch; each part below also has its own.
     */
    public boolean getRealtimeMonitorEnabled() {
        // Read on every call, so a missing key throws when the getter is called, not at startup.
        return environment.getRequiredProperty(REALTIME + "enabled", Boolean.class);
    }

    /**
     * Returns only this part's own switch; this getter does not combine it with
     * getRealtimeMonitorEnabled.
     */
    public boolean getRealtimeMonitorClusterEnabled() {
        return environment.getRequiredProperty(REALTIME + "cluster.enabled", Boolean.class);
    }

    public boolean getRealtimeMonitorTenantEnabled() {
        return environment.getRequiredProperty(REALTIME + "tenant.enabled", Boolean.class);
    }

    public boolean getRealtimeMonitorObproxyEnabled() {
        return environment.getRequiredProperty(REALTIME + "obproxy.enabled", Boolean.class);
    }

    public boolean getRealtimeMonitorHostEnabled() {
        return environment.getRequiredProperty(REALTIME + "host.enabled", Boolean.class);
    }

    public boolean getRealtimeMonitorAlarmEnabled() {
        return environment.getRequiredProperty(REALTIME + "alarm.enabled", Boolean.class);
    }

    /**
     * How many seconds before now the realtime query window ends.
     */
    public int getRealtimeMonitorQueryEndtimeOffsetSeconds() {
        // With an offset of 30 and a duration of 300, the window runs from now minus 330 seconds
        // to now minus 30 seconds.
        return environment.getRequiredProperty(REALTIME + "query.endtime-offset-seconds", Integer.class);
    }

    /**
     * How many seconds the realtime query window spans.
     */
    public int getRealtimeQueryDurationSec() {
        // The window starts this many seconds before its end, as set by
        // getRealtimeMonitorQueryEndtimeOffsetSeconds.
        return environment.getRequiredProperty(REALTIME + "query.duration-seconds", Integer.class);
    }
}
