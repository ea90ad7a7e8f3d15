/*
 * Fills the per-type splits of the sharding base class in the same way as
 * MonitorShardingByServerCountStrategy, with one difference: OB clusters are weighted by the pairs
 * from obTenantOverviewRepository. OB proxy clusters and log service clusters are still balanced
 * by server counts through shardingByCount. Hosts, log proxy clusters and the INNER_EXPORTER,
 * AGENT_MONITOR, OB_LB and OB_DNS exporters are spread by id with shardingByMod. The injected
 * fields are the only state, and each method reads its data again on every call.
 */
package com.veldevel.ocp.monitor.sharding;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MonitorShardingByTenantCountStrategy extends AbstractMonitorShardingStrategy {

    /**
     * These fields are filled by Spring field injection, so the class works only when Spring
     * creates it as a bean.
     */
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private HostOverviewRepository hostOverviewRepository;
    @Autowired
    private BinlogClusterService binlogClusterService;
    @Autowired
    private OcpExporterService ocpExporterService;
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    @Override
    List<ShardingSlice> shardingByObCluster(List<Long> consumerIds) {
        // Each pair is (cluster id, tenant count), so clusters with many tenants fill a consumer
        // sooner.
        List<Pair<Long, Long>> tenantCountGroupByClusterId = obTenantOverviewRepository.countByClusterId();
        return shardingByCount(tenantCountGroupByClusterId, consumerIds, ExporterType.OB_CLUSTER);
    }

    @Override
    List<ShardingSlice> shardingByObProxyCluster(List<Long> consumerIds) {
        // Proxy clusters are weighted by the pairs from obproxyServerRepository, not by tenants;
        // shardingByCount sorts this list in place, so it must be modifiable.
        List<Pair<Long, Long>> serverCountGroupByProxyClusterId = obproxyServerRepository.countByClusterId();
        return shardingByCount(serverCountGroupByProxyClusterId, consumerIds, ExporterType.OB_PROXY);
    }

    @Override
    List<ShardingSlice> shardingByHost(List<Long> consumerIds) {
        // Host ids, spread by id modulo the consumer count.
        List<Long> hostIds = hostOverviewRepository.findAllIds();
        return shardingByMod(hostIds, consumerIds, ExporterType.HOST_MONITOR);
    }

    @Override
    List<ShardingSlice> shardingByLogProxy(List<Long> consumerIds) {
        // Log proxy cluster ids carry no weight and are split by id; shardingByMod sorts this list
        // in place.
        List<Long> clusterIds = binlogClusterService.findAllClusterIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.LOG_PROXY);
    }

    @Override
    List<ShardingSlice> shardingByInnerExporter(List<Long> consumerIds) {
        // Only the ids of the INNER_EXPORTER addresses reach the slices.
        List<Long> exporterIds =
                ocpExporterService.fetchAllByType(ExporterType.INNER_EXPORTER).stream().map(OcpExporterAddr::getId)
                        .collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.INNER_EXPORTER);
    }

    @Override
    List<ShardingSlice> shardingByAgentMonitor(List<Long> consumerIds) {
        // Same id-only mapping, for AGENT_MONITOR addresses.
        List<Long> exporterIds =
                ocpExporterService.fetchAllByType(ExporterType.AGENT_MONITOR).stream().map(OcpExporterAddr::getId)
                        .collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.AGENT_MONITOR);
    }

    @Override
    List<ShardingSlice> shardingByOblb(List<Long> consumerIds) {
        // Same id-only mapping, for OB_LB addresses.
        List<Long> exporterIds =
                ocpExporterService.fetchAllByType(ExporterType.OB_LB).stream().map(OcpExporterAddr::getId)
                        .collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.OB_LB);
    }

    @Override
    List<ShardingSlice> shardingByObdns(List<Long> consumerIds) {
        // Same id-only mapping, for OB_DNS addresses.
        List<Long> exporterIds =
                ocpExporterService.fetchAllByType(ExporterType.OB_DNS).stream().map(OcpExporterAddr::getId)
                        .collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.OB_DNS);
    }

    @Override
    List<ShardingSlice> shardingByLogService(List<Long> consumerIds) {
        // Each cluster's weight is the total number of servers across its zones, so zones holding
        // 4 and 1 servers give a weight of 5.
        List<LogServiceClusterEntity> clusterEntityList = logServiceClusterRepository.findAll();
        // A new ArrayList is used because shardingByCount sorts the list it is given in place.
        List<Pair<Long, Long>> serverCountGroupByClusterId = new ArrayList<>();
        clusterEntityList.forEach(cluster -> {
            // A null zone list is treated as empty and gives a weight of 0, but a zone whose
            // server list is null is not guarded.
            long sum = CollectionUtils.emptyIfNull(cluster.getZones()).stream()
                .mapToLong(zone -> zone.getServers().size()).sum();
            serverCountGroupByClusterId.add(new Pair<>(cluster.getId(), sum));
        });
        return shardingByCount(serverCountGroupByClusterId, consumerIds, ExporterType.LOG_SERVICE);
    }
}
