/*
 * Decides which metric definitions are visible for a monitored target by comparing each metric's
 * min and max version bounds against the target's version. getTargetVersion resolves that version
 * from the OB cluster, proxy or log service repositories, and throws NotFoundException for an
 * unknown id. The filter methods then keep the metrics whose bounds admit that version. Callers
 * usually resolve the version once and pass it to filterVisibleMetrics for many lists, while
 * filterVisibleMetricsForRealtime does its own lookup, always against an OB cluster. A metric with
 * both bounds empty counts as visible on every version.
 */
package com.veldevel.ocp.monitor.helper;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetricVersionHelper {

    @Autowired
    private ObClusterOverviewRepository clusterOverviewRepository;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    /**
     * Returned for a null target or id, and for target kinds that have no version lookup.
     */
    private static final String defaultVersion = "0.0.0.0";

    public List<MetricMeta> filterVisibleMetrics(List<MetricMeta> metricMetas, VersionTarget target,
            String targetVersion) {
        // Targets with no version source can't be range-checked, so only metrics with neither
        // bound survive.
        if (target != VersionTarget.OBCLUSTER
                && target != VersionTarget.OBPROXY
                && target != VersionTarget.LOG_SERVICE) {
            return metricMetas.stream().filter(e -> isAllVersionVisible(e.getMinVersion(), e.getMaxVersion()))
                    .collect(Collectors.toList());
        }

        // When the target kind is versioned but its version is unknown, nothing is shown.
        if (StringUtils.isEmpty(targetVersion)) {
            return Collections.emptyList();
        }
        // Metrics declared for a different target kind pass through unchecked, and only those
        // whose versionTarget equals target are range-checked. For example, with target OBPROXY an
        // OBCLUSTER metric stays whatever its bounds are.
        return metricMetas.stream().filter(e -> e.getVersionTarget() != target
                || isAvailableVersion(targetVersion, e.getMinVersion(), e.getMaxVersion())).collect(Collectors.toList());
    }

    public List<RealtimeMonitorMeta> filterVisibleMetricsForRealtime(List<RealtimeMonitorMeta> metricMetas,
            Long clusterId) {
        // Throws NotFoundException when no cluster overview row has this id.
        String currentVersion = getTargetVersion(VersionTarget.OBCLUSTER, clusterId);
        if (StringUtils.isEmpty(currentVersion)) {
            return Collections.emptyList();
        }
        return metricMetas.stream()
                .filter(e -> isAvailableVersion(currentVersion, e.getMinVersion(), e.getMaxVersion()))
                .collect(Collectors.toList());
    }

    public List<MetricMeta> filterVisibleMetricsAllVersions(List<MetricMeta> metricMetas) {
        return metricMetas.stream().filter(e -> isAllVersionVisible(e.getMinVersion(), e.getMaxVersion()))
                .collect(Collectors.toList());
    }

    public String getTargetVersion(VersionTarget target, Long targetId) {
        if (target == null || targetId == null) {
            return defaultVersion;
        }
        switch (target) {
            case OBCLUSTER:
                return getObVersion(targetId);
            case OBPROXY:
                return getOBProxyVersion(targetId);
            case LOG_SERVICE:
                return getLogServiceClusterVersion(targetId);
            default:
                return defaultVersion;
        }
    }

    private String getLogServiceClusterVersion(Long id) {
        LogServiceClusterEntity entity = logServiceClusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.LOG_SERVICE_CLUSTER_NOT_FOUND, id));
        return entity.getVersion();
    }

    private String getObVersion(Long id) {
        ObClusterOverviewEntity obClusterOverview = clusterOverviewRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, id));
        return obClusterOverview.getObVersion();
    }

    private String getOBProxyVersion(Long id) {
        ObproxyClusterEntity obproxyCluster = obproxyClusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, id));
        // The proxy cluster's minimum version stands in as its version for the range check.
        return obproxyCluster.getMinVersion();
    }

    public boolean isAllVersionVisible(String minVersion, String maxVersion) {
        return StringUtils.isEmpty(minVersion) && StringUtils.isEmpty(maxVersion);
    }

    /**
     * An empty bound leaves that side open, so a metric with only minVersion is checked against
     * the lower bound alone. Whether an equal version passes is decided by ObSdkUtils.
     */
    private boolean isAvailableVersion(String currentVersion, String minVersion, String maxVersion) {
        return (StringUtils.isEmpty(minVersion) || ObSdkUtils.versionAfter(currentVersion, minVersion))
                && (StringUtils.isEmpty(maxVersion) || ObSdkUtils.versionBefore(currentVersion, maxVersion));
    }
}
