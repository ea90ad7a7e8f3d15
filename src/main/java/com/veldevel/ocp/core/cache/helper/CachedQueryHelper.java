package com.veldevel.ocp.core.cache.helper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Metadb look-ups kept for a minute; a look-up that finds nothing is not kept.
 */
@Component
public class CachedQueryHelper {

    /**
     * One cache serves every look-up; key prefixes such as "obZones:7" keep the kinds apart.
     * Entries expire a minute after loading, however often they are read, and more than 10000
     * entries cause eviction.
     */
    private final Cache<String, Object> cache =
            Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(1)).maximumSize(10000).build();

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    @Autowired
    private ObZoneRepository obZoneRepository;

    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    /**
     * The host with this inner IP address, null when there is none.
     */
    public HostOverviewEntity findHostByIp(String ip) {
        // Caffeine stores nothing when the loader returns null, so a missing host is queried again
        // on each call. Where several hosts share the IP, the lowest id wins. Concurrent callers
        // for one key share a single load.
        return (HostOverviewEntity) cache.get("host:" + ip,
                k -> hostOverviewRepository.findFirstByInnerIpAddressOrderById(ip).orElse(null));
    }

    /**
     * The database cluster with this own id and name (a null one matches any), null when there is
     * none.
     */
    public ObClusterOverviewEntity findObClusterByObClusterIdAndName(Long obClusterId, String name) {
        // A null id or name becomes the text "null" in the key. Only the first of several matches
        // is kept.
        return (ObClusterOverviewEntity) cache.get("obCluster:" + obClusterId + ":" + name,
                k -> obClusterOverviewRepository.findByObClusterIdAndName(obClusterId, name).stream().findFirst()
                        .orElse(null));
    }

    /**
     * The database cluster with this metadb id, null when there is none.
     */
    public ObClusterOverviewEntity findObCluster(Long id) {
        return (ObClusterOverviewEntity) cache.get("obClusterById:" + id,
                k -> obClusterOverviewRepository.findById(id).orElse(null));
    }

    /**
     * The zones of the cluster, by id.
     */
    @SuppressWarnings("unchecked")
    public List<ObZoneEntity> findObZonesByClusterId(Long clusterId) {
        // An empty list is a value, so an empty answer is kept for the minute too. Callers share
        // the cached list, so changing it changes what others get.
        return (List<ObZoneEntity>) cache.get("obZones:" + clusterId,
                k -> obZoneRepository.findByClusterIdOrderById(clusterId));
    }

    @SuppressWarnings("unchecked")
    public List<ObTenantOverview> findObTenantsByClusterId(Long clusterId) {
        return (List<ObTenantOverview>) cache.get("obTenants:" + clusterId,
                k -> obTenantOverviewRepository.findByClusterId(clusterId));
    }

    /**
     * The proxy cluster with this id, null when there is none.
     */
    public ObproxyClusterEntity findObproxyCluster(Long id) {
        return (ObproxyClusterEntity) cache.get("obproxyCluster:" + id,
                k -> obproxyClusterRepository.findById(id).orElse(null));
    }

    /**
     * The servers of the proxy cluster, by id.
     */
    @SuppressWarnings("unchecked")
    public List<ObproxyServerEntity> findObproxyServers(Long obproxyClusterId) {
        return (List<ObproxyServerEntity>) cache.get("obproxyServers:" + obproxyClusterId,
                k -> obproxyServerRepository.findByClusterIdOrderById(obproxyClusterId));
    }

    /**
     * The proxy clusters that connect to the database cluster (its own id and name); they name
     * it by its name.
     */
    @SuppressWarnings("unchecked")
    public List<ObproxyClusterEntity> findObProxyClustersByObCluster(Long obClusterId, String name) {
        // The id only keeps cache entries apart; the query uses the name alone.
        return (List<ObproxyClusterEntity>) cache.get("obproxyClusters:" + obClusterId + ":" + name,
                k -> obproxyClusterRepository.findByConnectableObclusterName(name));
    }
}
