package com.veldevel.ocp.core.distributed.server;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The nodes of the service that beat within the active window (ocp.monitor.server.active-window-ms).
 */
@Component
public class DistributedServerManager {

    @Autowired
    private DistributedServerRepository distributedServerRepository;

    /**
     * There is no default, so startup fails when the property is unset.
     */
    @Value("${ocp.monitor.server.active-window-ms}")
    private long activeWindowMs;

    /**
     * Active nodes in id order.
     */
    public List<DistributedServer> getActiveServers() {
        // The bound is inclusive, so a node that beat exactly activeWindowMs ago still counts.
        // With a window of 30000 at now 100000, beats from 70000 on are kept.
        return distributedServerRepository.findByLastBeatMsGreaterThanEqualOrderById(
                System.currentTimeMillis() - activeWindowMs);
    }
}
