/*
 * Finds which active node holds a given resource. It snapshots the active servers, hands their
 * sorted ids to the configured strategy, and scans the returned slices for the one that matches
 * both type and id. The strategy is looked up by bean name on every call, so a changed setting
 * applies to the next lookup.
 */
package com.veldevel.ocp.core.sharding;

import com.veldevel.ocp.core.distributed.server.DistributedServer;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.sharding.model.ShardingConsumer;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Finds the node that holds a resource: the strategy bean named by ocp.monitor.sharding.strategy
 * splits the resources among the active nodes.
 */
@Slf4j
@Component
public class ShardingFactory {

    @Autowired
    private DistributedServerManager distributedServerManager;

    @Autowired
    private Map<String, ShardingStrategy> strategies;

    @Autowired
    private Environment environment;

    /**
     * The strategy the setting names.
     */
    public ShardingStrategy getStrategy() {
        String name = environment.getProperty("ocp.monitor.sharding.strategy");
        ShardingStrategy strategy = strategies.get(name);
        if (strategy == null) {
            // A missing setting also ends here, with the name printed as null.
            throw new IllegalStateException("No sharding strategy named " + name);
        }
        return strategy;
    }

    /**
     * The active node holding the resource of the type in the sharding group, null when none does.
     */
    public ShardingConsumer findConsumer(String group, String type, Long resourceId) {
        // Two active servers with the same id make toMap throw IllegalStateException.
        Map<Long, DistributedServer> servers = distributedServerManager.getActiveServers().stream()
                .collect(Collectors.toMap(DistributedServer::getId, s -> s));
        // Ids are sorted ascending so the strategy always sees a stable order, e.g. active ids 7,
        // 3, 5 become [3, 5, 7].
        List<ShardingSlice> slices = getStrategy().sharding(List.copyOf(servers.keySet()).stream().sorted().toList());
        for (ShardingSlice slice : slices) {
            if (slice.getType().equals(type) && slice.getResourceIds().contains(resourceId)) {
                DistributedServer server = servers.get(slice.getConsumerId());
                return new ShardingConsumer(server.getId(), server.getIp() + ":" + server.getPort());
            }
        }
        log.debug("No consumer in {} holds {} {}", group, type, resourceId);
        return null;
    }
}
