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
    private static final String REALTIME = "ocp.monitor.realtime.";

    @Autowired
    private Environment environment;

    /**
     * Seconds between two second-level collections.
     */
    public int getMetricCollectSecondInterval() {
        return environment.getRequiredProperty(METRIC_COLLECT_SECOND_INTERVAL, Integer.class);
    }

    /**
     * The realtime monitor's main switch; each part below also has its own.
     */
    public boolean getRealtimeMonitorEnabled() {
        return environment.getRequiredProperty(REALTIME + "enabled", Boolean.class);
    }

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
        return environment.getRequiredProperty(REALTIME + "query.endtime-offset-seconds", Integer.class);
    }

    /**
     * How many seconds the realtime query window spans.
     */
    public int getRealtimeQueryDurationSec() {
        return environment.getRequiredProperty(REALTIME + "query.duration-seconds", Integer.class);
    }
}
