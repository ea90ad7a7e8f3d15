package com.veldevel.ocp.monitor.config;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyRepository;
import com.veldevel.ocp.core.property.HierarchyProperty;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The per-resource switches of metric collection.
 */
@Configuration
public class MonitorSwitchConfig {

    /**
     * Whether the metrics of a cluster's servers are collected, set per cluster id.
     */
    @Bean
    public HierarchyProperty<ObClusterOverviewEntity, Long> obclusterMetricCollectEnable(
            HierarchyPropertyRepository repository) {
        // Values are looked up per ObClusterOverviewEntity and keyed by Long; renaming the key
        // string loses the settings already stored under it.
        return new HierarchyProperty<>("ocp.monitor.obcluster.metric-collect.enable", ObClusterOverviewEntity.class,
                Long::valueOf, repository);
    }
}
