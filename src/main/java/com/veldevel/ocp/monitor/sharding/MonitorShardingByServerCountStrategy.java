/*
 * Fills the per-type splits of the sharding base class. OB clusters, OB proxy clusters and log
 * service clusters are weighted by a count per cluster, and shardingByCount balances the summed
 * counts across consumers. Hosts, log proxy clusters and the INNER_EXPORTER, AGENT_MONITOR, OB_LB
 * and OB_DNS exporters are spread by id with shardingByMod. Every method reads its resources again
 * on each call, and the injected fields are the only state.
 */
package com.veldevel.ocp.monitor.sharding;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerOverviewRepository;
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

public class MonitorShardingByServerCountStrategy extends AbstractMonitorShardingStrategy {

    /**
     * These fields are filled by Spring field injection, so the class works only when Spring
     * creates it as a bean.
     */
    @Autowired
    private ObServerOverviewRepository obServerOverviewRepository;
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
        // The right value of each pair is the weight that shardingByCount balances; that method
        // sorts this list in place, so the repository must return a modifiable list.
        List<Pair<Long, Long>> serverCountGroupByClusterId = obServerOverviewRepository.countByClusterId();
        return shardingByCount(serverCountGroupByClusterId, consumerIds, ExporterType.OB_CLUSTER);
    }

    @Override
    List<ShardingSlice> shardingByObProxyCluster(List<Long> consumerIds) {
        // Proxy clusters use the same weighting, keyed by proxy cluster id with the count from
        // obproxyServerRepository.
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
        // Log proxy clusters carry no weight; their ids are split by shardingByMod, which sorts
        // this list in place.
        List<Long> clusterIds = binlogClusterService.findAllClusterIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.LOG_PROXY);
    }

    @Override
    List<ShardingSlice> shardingByInnerExporter(List<Long> consumerIds) {
        // Only the ids of the INNER_EXPORTER addresses are kept, so the slices list exporter ids,
        // not addresses.
        List<Long> exporterIds =
                ocpExporterService.fetchAllByType(ExporterType.INNER_EXPORTER).stream().map(OcpExporterAddr::getId)
                        .collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.INNER_EXPORTER);
    }

    @Override
    List<ShardingSlice> shardingByAgentMonitor(List<Long> consumerIds) {
        // Same id-only mapping as the inner exporter split, for AGENT_MONITOR addresses.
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
        // The weights are built here rather than by a repository count: a cluster's weight is the
        // number of servers in all its zones, so zones with 2 and 3 servers give 5.
        List<LogServiceClusterEntity> clusterEntityList = logServiceClusterRepository.findAll();
        // A new ArrayList is used because shardingByCount sorts the list it receives in place.
        List<Pair<Long, Long>> serverCountGroupByClusterId = new ArrayList<>();
        clusterEntityList.forEach(cluster -> {
            // A null zone list counts as 0 through emptyIfNull, but each zone's server list must
            // not be null; clusters with weight 0 sort to the end in shardingByCount.
            long sum = CollectionUtils.emptyIfNull(cluster.getZones()).stream()
                .mapToLong(zone -> zone.getServers().size()).sum();
            serverCountGroupByClusterId.add(new Pair<>(cluster.getId(), sum));
        });
        return shardingByCount(serverCountGroupByClusterId, consumerIds, ExporterType.LOG_SERVICE);
    }
}
