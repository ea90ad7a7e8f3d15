package com.veldevel.ocp.core.cache.helper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Metadb look-ups kept for a minute; a look-up that finds nothing is not kept.
 */
@Component
public class CachedQueryHelper {

    private final Cache<String, Object> cache =
            Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(1)).maximumSize(10000).build();

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    /**
     * The host with this inner IP address, null when there is none.
     */
    public HostOverviewEntity findHostByIp(String ip) {
        return (HostOverviewEntity) cache.get("host:" + ip,
                k -> hostOverviewRepository.findFirstByInnerIpAddressOrderById(ip).orElse(null));
    }

    /**
     * The OceanBase cluster with this own id and name (a null one matches any), null when there is
     * none.
     */
    public ObClusterOverviewEntity findObClusterByObClusterIdAndName(Long obClusterId, String name) {
        return (ObClusterOverviewEntity) cache.get("obCluster:" + obClusterId + ":" + name,
                k -> obClusterOverviewRepository.findByObClusterIdAndName(obClusterId, name).stream().findFirst()
                        .orElse(null));
    }
}
