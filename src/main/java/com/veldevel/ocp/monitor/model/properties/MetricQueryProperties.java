package com.veldevel.ocp.monitor.model.properties;

import lombok.Data;

/**
 * Settings of a metric query service: credentials, timeouts in milliseconds and pool sizes.
 */
@Data
public abstract class MetricQueryProperties {

    private String userName;

    private String password;

    /**
     * Timeouts are boxed and may be null when unset; the pool sizes are primitive and default to
     * 0.
     */
    private Integer connectTimeout;

    private Integer readTimeout;

    private int maxTotalConnections;

    private int maxConnectionsPerRoute;

    /**
     * The MetricServiceType value of the service these settings are for.
     */
    public abstract String queryServiceType();
}
