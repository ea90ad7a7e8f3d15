/*
 * Builds realtime monitoring views of an OB cluster and what surrounds it: its servers, zones,
 * tenants and hosts, the obproxy clusters and servers that connect to it, and the alarm target
 * strings that identify them. Each public method reads metadata from repositories or the cached
 * query helper. getObServers and getObTenants also read units and unit configs live from the
 * cluster through a user-scoped ObOperator. Each result keeps only the entries whose OB cluster
 * id, obproxy cluster id, tenant id or host inner IP appears in the current user's readable lists
 * from ObAuthorizedFacade. The methods share no mutable state, and each call fetches its own data,
 * so there is no required call order.
 */
package com.veldevel.ocp.monitor.query.util;

import com.veldevel.ocp.compute.host.model.HostIdentity;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObZoneMetrics;
import com.veldevel.ocp.monitor.model.realtime.RealtimeUnitConfig;
import com.veldevel.ocp.monitor.model.realtime.RelateUnit;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides resources and alarm targets for realtime metrics queries, filtered by the current user's read permissions.
 */
@Slf4j
@Component
public class RealtimeResourceProvider {

    /**
     * Serves the cluster, zone and obproxy server lookups used by most methods; getObCluster reads
     * the repository directly instead.
     */
    @Autowired
    private CachedQueryHelper cachedQueryHelper;
    /**
     * Creates the ObOperator that getObServers and getObTenants use to list units and unit configs
     * from the running cluster.
     */
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    /**
     * Source of every permission filter here: readable OB cluster ids, obproxy cluster ids, tenant
     * ids and host identities.
     */
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    /**
     * Queried in two steps by findObServersByClusterIds: server ids by cluster first, then the
     * full rows by those ids.
     */
    @Autowired
    private ObServerOverviewRepository obServerOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    /**
     * An unknown id fails Validate with IllegalArgumentException "cluster not found". A cluster
     * that exists but is not readable returns null instead, so callers must handle both outcomes.
     */
    public ObClusterMetrics getObCluster(Long clusterId) {
        ObClusterOverviewEntity obCluster = obClusterOverviewRepository.findById(clusterId).orElse(null);
        Validate.isTrue(obCluster != null, "cluster not found");

        // Authorize readable cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();
        if (!readableClusterIds.contains(obCluster.getId())) {
            return null;
        }
        return ObClusterMetrics.builder()
            .id(obCluster.getId())
            .name(obCluster.getName())
            .obClusterId(obCluster.getObClusterId())
            .status(obCluster.getStatus())
            .build();
    }

    /**
     * Lists a cluster's servers, each with the units placed on it, grouped by server IP. Unit
     * configs are first indexed by config id, and OB tenant ids are translated to metadata tenant
     * ids, so each RelateUnit carries the metadata id. toMap requires config ids and OB tenant ids
     * to be unique; a repeated key throws IllegalStateException.
     */
    public List<ObServerMetrics> getObServers(Long clusterId) {
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId);

        List<ObUnit> obUnits = obOperator.resource().listAllUnits();
        // unitConfigId : config
        Map<Long, ObUnitConfig> obUnitConfigMap = obOperator.resource().listUnitConfig()
            .stream().collect(Collectors.toMap(ObUnitConfig::getUnitConfigId, config -> config));
        // obtenantId : id
        Map<Long, Long> obtenantIdToTenantIdMap = obTenantOverviewRepository.findByClusterId(clusterId)
            .stream().collect(Collectors.toMap(ObTenantOverview::getObTenantId, ObTenantOverview::getId));

        // ip : relatedUnits
        Map<String, List<RelateUnit>> svrIpToRelatedUnits = new HashMap<>();
        // Unlike getObTenants, this loop keeps units whose OB tenant has no metadata record; their
        // tenantId is null. A unit whose config id is absent from the map passes null to
        // fromObUnitConfig.
        for (ObUnit obUnit : obUnits) {
            String svrIp = obUnit.getSvrIp();
            ObUnitConfig obUnitConfig = obUnitConfigMap.get(obUnit.getUnitConfigId());
            List<RelateUnit> relatedUnits = svrIpToRelatedUnits.computeIfAbsent(svrIp, k -> new ArrayList<>());
            relatedUnits.add(RelateUnit.builder()
                .tenantId(obtenantIdToTenantIdMap.get(obUnit.getTenantId()))
                .serverIp(svrIp)
                .unitId(obUnit.getUnitId())
                .tenantName(obUnit.getTenantName())
                .unitConfig(RealtimeUnitConfig.fromObUnitConfig(obUnitConfig))
                .build());
        }

        // Authorize readable cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();
        List<ObServerMetrics> servers = findObServersByClusterId(clusterId)
            .stream().filter(Objects::nonNull)
            .filter(server -> readableClusterIds.contains(server.getClusterId()))
            .map(entity -> ObServerMetrics.builder()
                .id(entity.getId())
                .zoneName(entity.getZoneName())
                .ip(entity.getIp())
                .status(entity.getStatus())
                .relateUnits(svrIpToRelatedUnits.get(entity.getIp()))
                .build())
            .collect(Collectors.toList());
        return servers;
    }

    /**
     * Reads zones through the cached helper, drops null entries, and keeps only zones whose
     * cluster id is readable.
     */
    public List<ObZoneMetrics> getCachedObZones(Long clusterId) {

        // Authorize readable cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();
        List<ObZoneMetrics> zones = cachedQueryHelper.findObZonesByClusterId(clusterId)
            .stream().filter(Objects::nonNull)
            .filter(zone -> readableClusterIds.contains(zone.getClusterId()))
            .map(entity -> ObZoneMetrics.builder()
                .id(entity.getId())
                .name(entity.getName())
                .status(entity.getStatus())
                .build())
            .collect(Collectors.toList());
        return zones;
    }

    /**
     * Matches obproxy clusters to this OB cluster by its name, not its id, through the
     * connectable-obcluster column. Permission is checked against readable obproxy cluster ids,
     * not OB cluster ids. Status is computed by ObproxyOperationHelper from the entity rather than
     * copied from a field.
     */
    public List<ObProxyClusterMetrics> getObProxyClusters(Long clusterId) {
        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        Validate.isTrue(obCluster != null, "cluster not found");

        // Authorize readable obproxy cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableObproxyClusterIds();
        List<ObProxyClusterMetrics> proxyClusters = obproxyClusterRepository
            .findByConnectableObclusterName(obCluster.getName())
            .stream().filter(Objects::nonNull)
            .filter(cluster -> readableClusterIds.contains(cluster.getId()))
            .map(entity -> ObProxyClusterMetrics.builder()
                .id(entity.getId())
                .name(entity.getName())
                .status(ObproxyOperationHelper.getObProxyClusterStatus(entity))
                .build())
            .collect(Collectors.toList());
        return proxyClusters;
    }

    /**
     * Resolves the server ids of the single given obproxy cluster first, then loads the full rows.
     * Each server's getCluster() must be non-null, because both the filter and the builder
     * dereference it.
     */
    public List<ObProxyServerMetrics> getObProxyServers(Long obproxyClusterId) {

        // Authorize readable obproxy cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableObproxyClusterIds();

        List<Long> allIds = obproxyServerRepository.findAllIdByClusterIds(
            Collections.singletonList(obproxyClusterId));
        List<ObProxyServerMetrics> proxyServers = obproxyServerRepository.findAllById(allIds)
            .stream().filter(Objects::nonNull)
            .filter(server -> readableClusterIds.contains(server.getCluster().getId()))
            .map(entity -> ObProxyServerMetrics.builder()
                .id(entity.getId())
                .clusterId(entity.getCluster().getId())
                .clusterName(entity.getCluster().getName())
                .ip(entity.getIp())
                .status(entity.getStatus())
                .build())
            .collect(Collectors.toList());
        return proxyServers;
    }

    /**
     * Builds tenant views with their units grouped by metadata tenant id. The tenant overviews of
     * the cluster are read twice: once to map OB tenant ids to metadata ids, and once for the
     * result list.
     */
    public List<ObTenantMetrics> getObTenants(Long clusterId) {
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId);

        List<ObUnit> obUnits = obOperator.resource().listAllUnits();
        // unitConfigId : config
        Map<Long, ObUnitConfig> obUnitConfigMap = obOperator.resource().listUnitConfig()
            .stream().collect(Collectors.toMap(ObUnitConfig::getUnitConfigId, config -> config));
        // obtenantId : id
        Map<Long, Long> obTenantIdToTenantIdMap = obTenantOverviewRepository.findByClusterId(clusterId)
            .stream().collect(Collectors.toMap(ObTenantOverview::getObTenantId, ObTenantOverview::getId));

        Map<Long, List<RelateUnit>> tenantToRelatedUnits = new HashMap<>();
        for (ObUnit obUnit : obUnits) {
            Long tenantId = obTenantIdToTenantIdMap.get(obUnit.getTenantId());
            // Units of OB tenants absent from the metadata repository are skipped, so they never
            // show up in any tenant's relateUnits.
            if (tenantId == null) {
                continue;
            }
            ObUnitConfig obUnitConfig = obUnitConfigMap.get(obUnit.getUnitConfigId());
            List<RelateUnit> relatedUnits = tenantToRelatedUnits.computeIfAbsent(tenantId, k -> new ArrayList<>());
            relatedUnits.add(RelateUnit.builder()
                .tenantId(tenantId)
                .unitId(obUnit.getUnitId())
                .serverIp(obUnit.getSvrIp())
                .tenantName(obUnit.getTenantName())
                .unitConfig(RealtimeUnitConfig.fromObUnitConfig(obUnitConfig))
                .build());
        }

        // Authorize readable tenants
        List<Long> readableTenantIds = obAuthorizedFacade.readableTenantIds();
        // Only tenants with readable metadata ids are returned. A readable tenant that has no
        // units gets null relateUnits.
        List<ObTenantMetrics> tenants = obTenantOverviewRepository.findByClusterId(clusterId)
            .stream().filter(Objects::nonNull)
            .filter(tenant -> readableTenantIds.contains(tenant.getId()))
            .map(entity -> ObTenantMetrics.builder()
                .id(entity.getId())
                .name(entity.getName())
                .status(entity.getStatus())
                .relateUnits(tenantToRelatedUnits.get(entity.getId()))
                .build())
            .collect(Collectors.toList());
        return tenants;
    }

    /**
     * Returns the hosts behind either the cluster's OBServers or the obproxy servers connected to
     * it. Hosts are filtered by matching their inner IP against the readable hosts' inner IPs.
     */
    public List<HostMetrics> getHosts(Long clusterId, HostServiceType serviceType) {
        // A null or any other service type is coerced to OB_CLUSTER with a warning instead of
        // failing, so such callers get the observer-host list.
        if (serviceType == null
            || (!HostServiceType.OB_CLUSTER.equals(serviceType) && !HostServiceType.OB_PROXY.equals(serviceType))) {
            log.warn("Unsupported service type: {}. Use OB_CLUSTER instead.", serviceType);
            serviceType = HostServiceType.OB_CLUSTER;
        }

        // Authorize readable hosts
        List<String> readableHostIps = obAuthorizedFacade.readableHosts()
            .stream().map(HostIdentity::getInnerIpAddress).collect(Collectors.toList());

        List<HostMetrics> hosts = new ArrayList<>();

        switch (serviceType) {
            case OB_CLUSTER: {
                // Keyed by host id so that each host row can be labelled with its zone. Each host
                // id must occur once, since a duplicate makes toMap throw IllegalStateException,
                // and a null zone name makes it throw NullPointerException.
                Map<Long, String> hostIdToZone = findObServersByClusterId(clusterId)
                    .stream()
                    .collect(Collectors.toMap(ObServerOverview::getHostId, ObServerOverview::getZoneName));
                hosts = hostOverviewRepository.findAllById(new ArrayList<>(hostIdToZone.keySet()))
                    .stream().filter(Objects::nonNull)
                    .filter(host -> readableHostIps.contains(host.getInnerIpAddress()))
                    .map(entity -> HostMetrics.builder()
                        .id(entity.getId())
                        .zoneName(hostIdToZone.get(entity.getId()))
                        .ip(entity.getInnerIpAddress())
                        .status(entity.getStatus())
                        .build())
                    .collect(Collectors.toList());
                break;
            }
            case OB_PROXY: {
                // Here the cluster must exist; there is no Validate check as in
                // getObProxyClusters. Servers of all connected obproxy clusters are flattened
                // together and keyed by host id, so each host id may appear only once across them.
                ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
                Map<Long, ObproxyClusterEntity> hostIdToCluster = obproxyClusterRepository
                    .findByConnectableObclusterName(obCluster.getName()).stream()
                    .flatMap(cluster -> cluster.getServers().stream())
                    .collect(Collectors.toMap(ObproxyServerEntity::getHostId, ObproxyServerEntity::getCluster));
                // Each host is labelled with the id and name of the obproxy cluster that its
                // server belongs to.
                hosts = hostOverviewRepository.findAllById(new ArrayList<>(hostIdToCluster.keySet())).stream()
                    .filter(Objects::nonNull)
                    .filter(host -> readableHostIps.contains(host.getInnerIpAddress()))
                    .map(entity -> HostMetrics.builder()
                        .id(entity.getId())
                        .obproxyClusterId(hostIdToCluster.get(entity.getId()).getId())
                        .obproxyClusterName(hostIdToCluster.get(entity.getId()).getName())
                        .ip(entity.getInnerIpAddress())
                        .status(entity.getStatus())
                        .build())
                    .collect(Collectors.toList());
                break;
            }
            default:
                break;
        }
        return hosts;
    }

    public List<String> getObClusterAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        // Emits the cluster-level string once when the cluster has a readable server, e.g.
        // "ob=demo;obId=7"; a cluster with no servers gives an empty list.
        return findObServersByClusterId(clusterId).stream()
            .filter(server -> readableClusterIds.contains(server.getClusterId()))
            .map(server -> "ob=" + obCluster.getName() + ";obId=" + obCluster.getObClusterId())
            .distinct()
            .collect(Collectors.toList());
    }

    public List<String> getObServerAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        return findObServersByClusterId(clusterId).stream()
            .filter(server -> readableClusterIds.contains(server.getClusterId()))
            .map(server -> "ob=" + obCluster.getName()
                + ";obId=" + obCluster.getObClusterId()
                + ";ip=" + server.getIp())
            .collect(Collectors.toList());
    }

    public List<String> getObserverHostAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable hosts
        List<String> readableHostIps = obAuthorizedFacade.readableHosts()
            .stream().map(HostIdentity::getInnerIpAddress).collect(Collectors.toList());

        return findObServersByClusterId(clusterId).stream()
            .filter(server -> readableHostIps.contains(server.getIp()))
            .map(host -> "ip=" + host.getIp())
            .collect(Collectors.toList());
    }

    /**
     * Collects "ip=" targets for every server of each readable obproxy cluster connected to this
     * cluster by name. Duplicates across obproxy clusters are kept here; only the combined method
     * removes them.
     */
    public List<String> getObproxyHostAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable obproxy cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableObproxyClusterIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        return obproxyClusterRepository.findByConnectableObclusterName(obCluster.getName()).stream()
            .filter(cluster -> readableClusterIds.contains(cluster.getId()))
            .flatMap(obproxyCluster -> cachedQueryHelper.findObproxyServers(obproxyCluster.getId())
                .stream()
                .map(server -> "ip=" + server.getIp()))
            .collect(Collectors.toList());
    }

    /**
     * Appends obproxy host targets to the observer host targets, so addAll mutates the first
     * returned list. distinct then keeps the first occurrence, so a machine running both appears
     * once. Example: ["ip=a","ip=b"] plus ["ip=b","ip=c"] gives ["ip=a","ip=b","ip=c"].
     */
    public List<String> getObserverAndObProxyDistinctHostAlarmTargetsByCluster(Long clusterId) {
        List<String> obServerHosts = getObserverHostAlarmTargetsByCluster(clusterId);
        List<String> obProxyHosts = getObproxyHostAlarmTargetsByCluster(clusterId);
        obServerHosts.addAll(obProxyHosts);
        return obServerHosts.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Gives one target per readable tenant of the cluster. Example: tenant t1 in cluster demo with
     * obId 7 gives "ob=demo;obId=7;tenant=t1".
     */
    public List<String> getObTenantAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable tenants
        List<Long> readableTenantIds = obAuthorizedFacade.readableTenantIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        return obTenantOverviewRepository.findByClusterId(clusterId).stream()
            .filter(tenant -> readableTenantIds.contains(tenant.getId()))
            .map(tenant -> "ob=" + obCluster.getName()
                + ";obId=" + obCluster.getObClusterId()
                + ";tenant=" + tenant.getName())
            .collect(Collectors.toList());
    }

    /**
     * Gives one "odp=<name>" target per readable obproxy cluster connected to this OB cluster.
     * Example: obproxy cluster p1 gives "odp=p1".
     */
    public List<String> getObProxyClusterAlarmTargetsByCluster(Long clusterId) {
        // Authorize readable obproxy cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableObproxyClusterIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        return obproxyClusterRepository.findByConnectableObclusterName(obCluster.getName()).stream()
            .filter(proxyCluster -> readableClusterIds.contains(proxyCluster.getId()))
            .map(obproxyCluster -> "odp=" + obproxyCluster.getName())
            .collect(Collectors.toList());
    }

    public Map<Long, List<String>> getObProxyServerAlarmTargetsMapByCluster(Long clusterId) {
        // Authorize readable obproxy cluster
        List<Long> readableClusterIds = obAuthorizedFacade.readableObproxyClusterIds();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(clusterId);
        return obproxyClusterRepository.findByConnectableObclusterName(obCluster.getName()).stream()
            .filter(obproxyCluster -> readableClusterIds.contains(obproxyCluster.getId()))
            .collect(Collectors.toMap(ObproxyClusterEntity::getId,
                obproxyCluster -> cachedQueryHelper.findObproxyServers(obproxyCluster.getId())
                    .stream()
                    .map(server -> "odp=" + obproxyCluster.getName() + ";ip=" + server.getIp())
                    .collect(Collectors.toList())));
    }

    /**
     * Loads ids by cluster first and then the entities by id. The order of the returned rows
     * follows findAllById, not the order of the ids.
     */
    private List<ObServerOverview> findObServersByClusterIds(List<Long> clusterIds) {
        List<Long> allIds = obServerOverviewRepository.findAllIdsByClusterIds(clusterIds);
        return obServerOverviewRepository.findAllById(allIds);
    }

    /**
     * Shared single-cluster entry point for the server-based methods above.
     */
    private List<ObServerOverview> findObServersByClusterId(Long clusterId) {
        List<Long> clusterIds = Collections.singletonList(clusterId);
        return findObServersByClusterIds(clusterIds);
    }

}
