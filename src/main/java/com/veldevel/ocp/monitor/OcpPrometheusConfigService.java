package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;

/**
 * Prometheus connection settings and the switch between Prometheus and the local store.
 */
public interface OcpPrometheusConfigService {

    /**
     * Stores the event's settings and rebuilds the Prometheus query service with them.
     */
    void processRefreshEvent(RefreshPrometheusConfigEvent event);

    /**
     * 1 switches queries to Prometheus; 0 switches collecting and queries back to local; other
     * values are ignored.
     */
    void changeCollectAndServiceType(int status);
}
