package com.veldevel.ocp.monitor.model.event;

import lombok.Data;

/**
 * New connection settings of the Prometheus server.
 */
@Data
public class RefreshPrometheusConfigEvent {

    private String username;

    private String password;

    private String address;

    /**
     * Boxed, so an event may leave the port null.
     */
    private Integer port;
}
