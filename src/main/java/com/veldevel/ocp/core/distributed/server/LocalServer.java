/*
 * Registers this node's ip and port in distributed_server and refreshes its beat time, first at
 * startup and then at each interval.
 */
package com.veldevel.ocp.core.distributed.server;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * This node: its IP (ocp.monitor.server.ip, else the host's address) and port. It registers in
 * metadb at start and beats at a fixed interval, so that the other nodes see it active.
 */
@Component
public class LocalServer {

    @Getter
    private final String ip;

    @Getter
    private final int port;

    @Autowired
    private DistributedServerRepository distributedServerRepository;

    public LocalServer(@Value("${ocp.monitor.server.ip:}") String ip, @Value("${server.port:8080}") int port)
            throws UnknownHostException {
        // isEmpty is true for null and "", so an unset property falls back to the host address; a
        // host name that cannot be resolved fails bean creation.
        this.ip = StringUtils.isEmpty(ip) ? InetAddress.getLocalHost().getHostAddress() : ip;
        this.port = port;
    }

    /**
     * Runs once after injection, when the repository is set. The initial delay puts the first
     * scheduled beat one interval after that, so 10000 ms gives beats near 0, 10 s and 20 s.
     */
    @PostConstruct
    @Scheduled(fixedDelayString = "${ocp.monitor.server.heartbeat-interval-ms}",
            initialDelayString = "${ocp.monitor.server.heartbeat-interval-ms}")
    public void beat() {
        // A new row keeps a null id, so save inserts it; a found row is updated in place.
        DistributedServer server = distributedServerRepository.findByIpAndPort(ip, port).orElseGet(() -> {
            DistributedServer created = new DistributedServer();
            created.setIp(ip);
            created.setPort(port);
            return created;
        });
        server.setLastBeatMs(System.currentTimeMillis());
        distributedServerRepository.save(server);
    }
}
