package com.veldevel.ocp.monitor.model.event;

import lombok.Data;

/**
 * The metric collect service type changed; nodes switch to it.
 */
@Data
public class RefreshMetricCollectServiceTypeEvent {

    /**
     * Carried as a string, not an enum, so any value passes through here.
     */
    private String metricCollectServiceType;
}
