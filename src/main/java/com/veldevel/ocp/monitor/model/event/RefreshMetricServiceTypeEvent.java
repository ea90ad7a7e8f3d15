package com.veldevel.ocp.monitor.model.event;

import lombok.Data;

/**
 * The metric query service type changed; nodes switch to it.
 */
@Data
public class RefreshMetricServiceTypeEvent {

    /**
     * Carried as a string, not an enum, so any value passes through here.
     */
    private String metricServiceType;
}
