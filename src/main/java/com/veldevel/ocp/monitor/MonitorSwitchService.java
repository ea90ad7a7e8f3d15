package com.veldevel.ocp.monitor;

import java.util.Set;

/**
 * Which resources have metric collection switched off.
 */
public interface MonitorSwitchService {

    /**
     * The IPs of the servers of clusters whose collect switch is off, each once.
     */
    Set<String> getDisabledObClusterIps();
}
