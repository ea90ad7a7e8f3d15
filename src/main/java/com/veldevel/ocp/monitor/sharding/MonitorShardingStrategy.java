/*
 * Fills every per-type split of the sharding base class with shardingByMod. Each resource counts
 * the same whatever its size, and resource ids are spread over consumers by id alone. The ids come
 * from a repository findAllIds call or from the ids of the exporter addresses of the matching
 * ExporterType. They are read again on every call, and the injected fields are the class's only
 * state.
 */
package com.veldevel.ocp.monitor.sharding;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class MonitorShardingStrategy extends AbstractMonitorShardingStrategy {

    /**
     * These fields are filled by Spring field injection, so the class works only when Spring
     * creates it as a bean.
     */
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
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
        // Cluster ids are used without server or tenant counts, so a large cluster and a small one
        // weigh the same here.
        List<Long> clusterIds = obClusterOverviewRepository.findAllIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.OB_CLUSTER);
    }

    @Override
    List<ShardingSlice> shardingByObProxyCluster(List<Long> consumerIds) {
        // Proxy clusters are also split by id alone; shardingByMod sorts this list in place, so
        // the repository's list must be modifiable.
        List<Long> clusterIds = obproxyClusterRepository.findAllIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.OB_PROXY);
    }

    @Override
    List<ShardingSlice> shardingByHost(List<Long> consumerIds) {
        // Host ids are spread by id, the same way the count-based strategies handle hosts.
        List<Long> hostIds = hostOverviewRepository.findAllIds();
        return shardingByMod(hostIds, consumerIds, ExporterType.HOST_MONITOR);
    }

    @Override
    List<ShardingSlice> shardingByLogProxy(List<Long> consumerIds) {
        // Log proxy cluster ids are split by id, as in the other strategies.
        List<Long> clusterIds = binlogClusterService.findAllClusterIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.LOG_PROXY);
    }

    @Override
    List<ShardingSlice> shardingByInnerExporter(List<Long> consumerIds) {
        // Only the ids of the INNER_EXPORTER addresses are kept, so each slice lists exporter ids.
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
        List<Long> exporterIds = ocpExporterService.fetchAllByType(ExporterType.OB_LB).stream()
                .map(OcpExporterAddr::getId).collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.OB_LB);
    }

    @Override
    List<ShardingSlice> shardingByObdns(List<Long> consumerIds) {
        // Same id-only mapping, for OB_DNS addresses.
        List<Long> exporterIds = ocpExporterService.fetchAllByType(ExporterType.OB_DNS).stream()
                .map(OcpExporterAddr::getId).collect(Collectors.toList());
        return shardingByMod(exporterIds, consumerIds, ExporterType.OB_DNS);
    }

    @Override
    List<ShardingSlice> shardingByLogService(List<Long> consumerIds) {
        // Log service clusters are split by id alone, so the number of zones and servers in a
        // cluster does not change where it is placed.
        List<Long> clusterIds = logServiceClusterRepository.findAllIds();
        return shardingByMod(clusterIds, consumerIds, ExporterType.LOG_SERVICE);
    }
}
