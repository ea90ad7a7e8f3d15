package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Reads the managed clusters, their zones and servers from metadb.
 */
@Service
public class ClusterService {

    @Autowired
    private ObClusterOverviewRepository obClusterRepository;
    @Autowired
    private ObZoneRepository obZoneRepository;
    @Autowired
    private ObServerRepository obServerRepository;

    /**
     * Each cluster comes with its zones in id order, each zone with its servers in id order.
     */
    public Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable) {
        Page<ObClusterOverviewEntity> clusters = CollectionUtils.isEmpty(param.getStatuses())
                ? obClusterRepository.findAll(pageable)
                : obClusterRepository.findByStatusIn(param.getStatuses(), pageable);
        return clusters.map(this::toClusterInfo);
    }

    private ClusterInfo toClusterInfo(ObClusterOverviewEntity entity) {
        Map<String, List<Server>> serversByZone = obServerRepository.findByClusterIdOrderById(entity.getId())
                .stream().collect(Collectors.groupingBy(ObServerEntity::getZoneName,
                        Collectors.mapping(this::toServer, Collectors.toList())));
        ClusterInfo cluster = new ClusterInfo();
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setObVersion(entity.getObVersion());
        cluster.setStatus(entity.getStatus());
        cluster.setZones(obZoneRepository.findByClusterIdOrderById(entity.getId()).stream().map(zoneEntity -> {
            Zone zone = new Zone();
            zone.setName(zoneEntity.getName());
            zone.setServers(serversByZone.getOrDefault(zoneEntity.getName(), List.of()));
            return zone;
        }).collect(Collectors.toList()));
        return cluster;
    }

    private Server toServer(ObServerEntity entity) {
        Server server = new Server();
        server.setId(entity.getId());
        server.setIp(entity.getIp());
        server.setPort(entity.getPort());
        server.setStatus(entity.getStatus());
        return server;
    }
}
