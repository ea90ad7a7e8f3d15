/*
 * Collects the IP addresses of servers in clusters whose metric-collection switch is off, and lets
 * callers set that switch for one cluster. The switch values come from a hierarchy property bean
 * injected by name. For each cluster id mapped to false, the cluster is loaded through the DAO
 * manager and its server IPs are added to a set. Any exception during the scan is logged rather
 * than thrown, so the caller gets whatever IPs were gathered before the failure.
 */
package com.veldevel.ocp.monitor.service;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyEntity;
import com.veldevel.ocp.core.property.HierarchyProperty;
import com.veldevel.ocp.monitor.MonitorSwitchService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import jakarta.annotation.Resource;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Slf4j
@RefreshScope
@Service
public class MonitorSwitchServiceImpl implements MonitorSwitchService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Resource(name = "obclusterMetricCollectEnable")
    private HierarchyProperty<ObClusterOverviewEntity, Long> obClusterMonitorSwitchProperty;

    /**
     * Stores the switch value for a single cluster id and returns the property entity that
     * setValueById produces.
     */
    public HierarchyPropertyEntity setObClusterMonitorSwitchProperty(Long id, Boolean value) {
        return obClusterMonitorSwitchProperty.setValueById(id, value);
    }

    @Override
    public Set<String> getDisabledObClusterIps() {
        Set<String> disabledIps = new HashSet<>();
        try {
            Map<Long, Boolean> allClusterProperties = obClusterMonitorSwitchProperty.getBoolValues();
            allClusterProperties.forEach((clusterId, value) -> {
                // Unboxing a null Boolean here throws NullPointerException, which the outer catch
                // handles, so the scan stops and only the IPs gathered so far are returned.
                if (!value) {
                    ObClusterEntity obCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
                    List<ObServerEntity> serverList = obCluster.getServers();
                    if (CollectionUtils.isNotEmpty(serverList)) {
                        // The set collapses duplicates, so an IP that appears in two disabled
                        // clusters is reported once.
                        serverList.forEach(server -> disabledIps.add(server.getIp()));
                    }
                }
            });
        } catch (Exception e) {
            log.error("Get disabled ob cluster ips error. ", e);
        }
        // Empty when no cluster is switched off, or when the scan failed before reaching any
        // disabled cluster.
        return disabledIps;
    }

}
