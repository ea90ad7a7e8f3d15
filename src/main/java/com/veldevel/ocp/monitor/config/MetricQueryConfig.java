package com.veldevel.ocp.monitor.config;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.monitor.sharding.MonitorShardingByServerCountStrategy;
import com.veldevel.ocp.monitor.sharding.MonitorShardingByTenantCountStrategy;
import com.veldevel.ocp.monitor.sharding.MonitorShardingStrategy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * This node's consumer name and the sharding strategies that ocp.monitor.sharding.strategy chooses
 * from; nodes beat on a schedule.
 */
@Configuration
@EnableScheduling
public class MetricQueryConfig {

    /**
     * ip:port of this node, the name sharding gives the node's resources.
     */
    @Bean
    public String metricConsumerName(LocalServer localServer) {
        // Ip and port together keep the name distinct per node, so two nodes on one host still get
        // separate shares.
        return localServer.getIp() + ":" + localServer.getPort();
    }

    /**
     * Every strategy is built whether it is chosen or not, so each must be constructible without
     * settings.
     */
    @Bean
    public MonitorShardingStrategy monitorShardingStrategy() {
        return new MonitorShardingStrategy();
    }

    @Bean
    public MonitorShardingByServerCountStrategy monitorShardingByServerCountStrategy() {
        return new MonitorShardingByServerCountStrategy();
    }

    @Bean
    public MonitorShardingByTenantCountStrategy monitorShardingByTenantCountStrategy() {
        return new MonitorShardingByTenantCountStrategy();
    }
}
