/*
 * Caches cluster and tenant overviews by id, reading metadb on a miss. Each entry is kept for one
 * minute after loading. The two caches are separate and have no size bound.
 */
package com.veldevel.ocp.core.cache.helper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Clusters and tenants by id, read from metadb and kept for a minute; a missing one is null and
 * not kept.
 */
@Component
public class ObQueryCache {

    /**
     * Expiry counts from the write, so a cluster changed in metadb can be returned stale for up to
     * a minute.
     */
    private final Cache<Long, ObClusterOverviewEntity> clusters =
            Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    private final Cache<Long, ObTenantOverview> tenants =
            Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;

    public ObClusterOverviewEntity findObCluster(Long clusterId) {
        // Caffeine does not store a null from the loader, so an id with no row reaches the
        // repository again on every call. Concurrent loads of one id wait for a single loader.
        return clusters.get(clusterId, id -> obClusterOverviewRepository.findById(id).orElse(null));
    }

    public ObTenantOverview findObTenant(Long tenantId) {
        return tenants.get(tenantId, id -> obTenantOverviewRepository.findById(id).orElse(null));
    }
}
