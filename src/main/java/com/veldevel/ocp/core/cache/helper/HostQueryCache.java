package com.veldevel.ocp.core.cache.helper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hosts by id, read from metadb and kept for a minute; a missing one is null and not kept.
 */
@Component
public class HostQueryCache {

    /**
     * There is no size bound: entries leave only a minute after loading.
     */
    private final Cache<Long, HostEntity> hosts =
            Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    @Autowired
    private HostRepository hostRepository;

    public HostEntity findHost(Long hostId) {
        // A null id makes Caffeine throw NullPointerException.
        return hosts.get(hostId, id -> hostRepository.findById(id).orElse(null));
    }
}
