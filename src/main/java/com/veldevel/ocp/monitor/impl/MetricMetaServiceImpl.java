/*
 * Serves metric metadata read from repositories: alarm-enabled metrics filtered by label set,
 * metric classes nested with their groups and metrics, realtime monitor metrics, and single
 * lookups. listMetricClasses resolves the target version once through MetricVersionHelper and
 * passes it down. mapToMetricClassModel then queries groups per class, and mapToMetricGroupModel
 * queries metrics per group and filters them by that version. MonitorMapper turns entities into
 * models. For alarms, a metric's comma-separated labels decide which app type and scope it fits,
 * checked against the fixed label arrays near the end of the class.
 */
package com.veldevel.ocp.monitor.impl;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricScope;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.helper.MetricVersionHelper;
import com.veldevel.ocp.monitor.model.AlarmMetricMeta;
import com.veldevel.ocp.monitor.model.MetricClass;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.param.MetricMetaCondition;
import com.veldevel.ocp.monitor.util.MonitorMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MetricMetaServiceImpl implements MetricMetaService {

    @Autowired
    private MetricClassRepository metricClassRepository;

    @Autowired
    private MetricGroupRepository metricGroupRepository;

    @Autowired
    private MetricMetaRepository metricMetaRepository;

    @Autowired
    private MetricVersionHelper metricVersionHelper;

    @Autowired
    private RealtimeMonitorMetricMetaRepository realtimeMonitorMetricMetaRepository;

    @Autowired
    private MonitorMapper monitorMapper;

    public Page<MetricMeta> listMetricMetasForAlarm(String appTypeStr, String scopeStr, Pageable pageable) {
        OcpAppType appType = OcpAppType.fromValue(appTypeStr);
        OcpAlarmScope scope = OcpAlarmScope.fromValue(scopeStr);
        // A null result from fromValue fails Validate.notNull, which throws NullPointerException
        // carrying the given message.
        Validate.notNull(appType, "appType should not be null");
        Validate.notNull(scope, "scope should not be null");

        List<MetricMetaEntity> entities = metricMetaRepository.allAlarmEnabledMetricMetas();
        // Labels are split on commas without trimming, so "svr_ip" and " svr_ip" count as
        // different labels.
        List<MetricMeta> list = CollectionUtils.isEmpty(entities) ? Collections.emptyList()
                : entities.stream()
                        .filter(t -> isLabelsMatchedAppTypeAndScope(t.getLabels().split(","), appType, scope))
                        .map(this::mapToMetricMetaModel)
                        .collect(Collectors.toList());

        // Every match becomes the content, because the list isn't cut to the requested page, and
        // the total equals its size.
        return new PageImpl<>(list, pageable, list.size());
    }

    @Override
    public Page<MetricClass> listMetricClasses(MetricScope scope, MetricType type, Pageable pageable,
            MetricMetaCondition condition) {
        // convertScope turns OBPROXY into ODP before the query.
        Page<MetricClassEntity> metricClasses =
                metricClassRepository.findByScopeAndType(convertScope(scope), type, pageable);
        // Resolved once per call and shared by every class and group below. An unknown target id
        // makes the helper throw NotFoundException here, before any condition check.
        String targetVersion = metricVersionHelper.getTargetVersion(condition.getTarget(), condition.getTargetId());
        // Classes left with no visible groups come back null and are dropped. The total counts all
        // classes, so a page may hold fewer rows than its size.
        List<MetricClass> filterList = metricClasses.getContent().stream()
                .map(entity -> mapToMetricClassModel(entity, condition, targetVersion)).filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new PageImpl<>(filterList, pageable, metricClasses.getTotalElements());
    }

    @Override
    public Page<RealtimeMonitorMeta> listMetricMetasForRealtimeMonitor(String scopeStr, Long clusterId,
            Pageable pageable) {
        Page<RealtimeMonitorMetricMetaEntity> entities;
        if (StringUtils.isEmpty(scopeStr)) {
            entities = realtimeMonitorMetricMetaRepository.findAll(pageable);
        } else {
            // Each comma-separated part is converted on its own by fromValue, so a value such as
            // "x,y" queries both scopes together.
            List<RealtimeMonitorMetricScope> scopes = Arrays.stream(scopeStr.split(","))
                    .map(RealtimeMonitorMetricScope::fromValue).collect(Collectors.toList());
            entities = realtimeMonitorMetricMetaRepository.findByScopeIn(scopes, pageable);
        }
        // Page.map converts only the entities of the current page.
        List<RealtimeMonitorMeta> list = entities
                .map(this::mapToRealtimeMonitorMetricMetaModel)
                .getContent();

        // Version filtering runs after paging, so a page may hold fewer rows than its size; the
        // total counts the rows before filtering.
        if (clusterId != null) {
            // Throws NotFoundException when the cluster id has no overview row, and an empty
            // cluster version empties the list.
            list = metricVersionHelper.filterVisibleMetricsForRealtime(list, clusterId);
        }

        return new PageImpl<>(list, pageable, entities.getTotalElements());
    }

    public AlarmMetricMeta getAlarmMetricMeta(Long metricMetaId) {
        Optional<MetricMetaEntity> entity = metricMetaRepository.findById(metricMetaId);
        // Returns null rather than throwing when no row has this id.
        return entity.map(this::mapToAlarmMetricMeta).orElse(null);
    }

    /**
     * Works like getMetricMetaByUniqueKey but matches on the metric key instead of its name, and
     * also returns null when nothing matches.
     */
    public MetricMeta getMetricMetaByUniqueKeyV2(String metricClassName, String metricGroupName, String key,
            MetricDimension dimension) {
        Optional<MetricMetaEntity> entity =
                metricMetaRepository.findByClassNameAndGroupNameAndKeyAndDimension(metricClassName, metricGroupName,
                        key, dimension);
        return entity.map(this::mapToMetricMetaModel).orElse(null);
    }

    public MetricMeta getMetricMetaByUniqueKey(String metricClassName, String metricGroupName, String metricName,
            MetricDimension dimension) {
        Optional<MetricMetaEntity> entity =
                metricMetaRepository.findByClassNameAndGroupNameAndNameAndDimension(metricClassName, metricGroupName,
                        metricName, dimension);
        return entity.map(this::mapToMetricMetaModel).orElse(null);
    }

    public Map<String, String> getMetricUnitMap() {
        List<MetricMetaEntity> metricMetaList = metricMetaRepository.findAll();
        Validate.notNull(metricMetaList, "Query metric meta for unit error.");
        // Keyed by metric key, so when two rows share a key, the one later in findAll order wins.
        Map<String, String> metricUnitMap = new HashMap<>();
        metricMetaList.forEach(meta -> {
            metricUnitMap.put(meta.getKey(), meta.getUnit());
        });
        return metricUnitMap;
    }

    @Override
    public int deleteAlarmMetricByKey(String key) {
        // Deletes only rows under class "alarm" and group "alarm", and returns the repository's
        // int result.
        return metricMetaRepository.deleteByClassNameAndGroupNameAndKey("alarm", "alarm", key);
    }

    /**
     * Only OBPROXY is swapped, for ODP, and every other scope, null included, passes through
     * unchanged.
     */
    private MetricScope convertScope(MetricScope scope) {
        if (scope == MetricScope.OBPROXY) {
            return MetricScope.ODP;
        }
        return scope;
    }

    private MetricClass mapToMetricClassModel(MetricClassEntity entity, MetricMetaCondition condition,
            String targetVersion) {
        MetricClass metricClass = monitorMapper.toMetricClass(entity);
        // Runs one group query per class, and each group then runs its own metric query. Groups
        // whose metrics were all filtered out are dropped, and the rest are sorted by order with
        // id breaking ties.
        List<MetricGroup> metricGroups = metricGroupRepository.findByClassName(metricClass.getKey()).stream()
                .map(groupEntity -> mapToMetricGroupModel(groupEntity, condition, targetVersion))
                .filter(metricGroup -> !CollectionUtils.isEmpty(metricGroup.getMetrics()))
                .sorted(Comparator.comparingLong(MetricGroup::getOrder).thenComparing(MetricGroup::getId))
                .collect(Collectors.toList());

        // A null return tells listMetricClasses to drop this class.
        if (CollectionUtils.isEmpty(metricGroups)) {
            return null;
        }
        metricClass.setMetricGroups(metricGroups);
        return metricClass;
    }

    private MetricGroup mapToMetricGroupModel(MetricGroupEntity entity, MetricMetaCondition condition,
            String targetVersion) {
        MetricGroup metricGroup = monitorMapper.toMetricGroup(entity);
        // Metrics are loaded by group key, class name and dimension, then sorted by order with id
        // breaking ties.
        List<MetricMeta> metricMetas = metricMetaRepository.findByGroupNameAndClassNameAndDimension(
                metricGroup.getKey(), metricGroup.getClassName(), metricGroup.getDimension()).stream()
                .map(monitorMapper::toMetricMeta)
                .sorted(Comparator.comparingLong(MetricMeta::getOrder).thenComparing(MetricMeta::getId))
                .collect(Collectors.toList());

        // A null condition or queryAll skips version filtering entirely.
        if (condition == null || condition.isQueryAll()) {
            metricGroup.setMetrics(metricMetas);
            return metricGroup;
        }

        // The resolved version is used only when both target and target id are set. Otherwise only
        // metrics with neither a min nor a max version remain.
        if (condition.getTarget() != null && condition.getTargetId() != null) {
            metricMetas = metricVersionHelper.filterVisibleMetrics(metricMetas, condition.getTarget(), targetVersion);
        } else {
            metricMetas = metricVersionHelper.filterVisibleMetricsAllVersions(metricMetas);
        }

        metricGroup.setMetrics(metricMetas);
        return metricGroup;
    }

    private MetricMeta mapToMetricMetaModel(MetricMetaEntity entity) {
        return monitorMapper.toMetricMeta(entity);
    }

    private RealtimeMonitorMeta mapToRealtimeMonitorMetricMetaModel(RealtimeMonitorMetricMetaEntity entity) {
        return monitorMapper.toRealtimeMonitorMeta(entity);
    }

    private AlarmMetricMeta mapToAlarmMetricMeta(MetricMetaEntity entity) {
        return monitorMapper.toAlarmMetricMeta(entity);
    }

    /**
     * Label sets that an alarm metric must carry in full to fit a given app type and scope; extra
     * labels on the metric don't matter.
     */
    private final String[] obClusterLabels = {
            "ob_cluster_name",
            "ob_cluster_id"};
    private final String[] obTenantLabels = {
            "tenant_name",
            "ob_tenant_id"};
    private final String[] obHostLabels = {
            "ob_cluster_name",
            "ob_cluster_id",
            "svr_ip"};
    private final String[] obproxyClusterLabels = {
            "obproxy_cluster",
            "obproxy_cluster_id"};
    private final String[] obproxyHostLabels = {
            "obproxy_cluster",
            "obproxy_cluster_id",
            "svr_ip"};
    private final String[] hostLabels = {"svr_ip"};
    /**
     * For OCP host alarms a metric needs svr_ip and none of these, which keeps OB, proxy, tenant
     * and log service metrics out.
     */
    private final String[] hostExcludeLabels = {
            "ob_cluster_name",
            "ob_cluster_id",
            "obproxy_cluster",
            "obproxy_cluster_id",
            "tenant_name",
            "ob_tenant_id",
            "logservice_cluster",
            "logservice_cluster_id"};
    private final String[] logserviceClusterLabels = {
            "logservice_cluster",
            "logservice_cluster_id"};
    private final String[] logserviceHostLabels = {
            "logservice_cluster",
            "logservice_cluster_id",
            "svr_ip"};

    /**
     * Example: labels "ob_cluster_name,ob_cluster_id,svr_ip" pass OCEANBASE with CLUSTER and with
     * HOST, since both sets are contained, but fail OCP with HOST because ob_cluster_name is
     * excluded. Pairs not listed, such as OBPROXY with TENANT, return false.
     */
    private Boolean isLabelsMatchedAppTypeAndScope(String[] labels, OcpAppType appType, OcpAlarmScope scope) {
        HashSet<String> labelSet = new HashSet<>(Arrays.asList(labels));
        if (OcpAppType.OCEANBASE == appType && OcpAlarmScope.CLUSTER == scope) {
            return isContainAllLabels(labelSet, obClusterLabels);
        }
        if (OcpAppType.OCEANBASE == appType && OcpAlarmScope.TENANT == scope) {
            return isContainAllLabels(labelSet, obTenantLabels);
        }
        if (OcpAppType.OCEANBASE == appType && OcpAlarmScope.HOST == scope) {
            return isContainAllLabels(labelSet, obHostLabels);
        }
        if (OcpAppType.OBPROXY == appType && OcpAlarmScope.CLUSTER == scope) {
            return isContainAllLabels(labelSet, obproxyClusterLabels);
        }
        if (OcpAppType.OBPROXY == appType && OcpAlarmScope.HOST == scope) {
            return isContainAllLabels(labelSet, obproxyHostLabels);
        }
        if (OcpAppType.OCP == appType && OcpAlarmScope.HOST == scope) {
            return isContainAllLabels(labelSet, hostLabels) && isAllLabelsNotContain(labels, hostExcludeLabels);
        }
        if (OcpAppType.LOG_SERVICE == appType && OcpAlarmScope.CLUSTER == scope) {
            return isContainAllLabels(labelSet, logserviceClusterLabels);
        }
        if (OcpAppType.LOG_SERVICE == appType && OcpAlarmScope.HOST == scope) {
            return isContainAllLabels(labelSet, logserviceHostLabels);
        }
        return false;
    }

    /**
     * True when no entry of labels occurs in allLabels, and an empty labels array gives true.
     */
    private Boolean isAllLabelsNotContain(String[] allLabels, String[] labels) {
        Set<String> allLabelSet = new HashSet<>(Arrays.asList(allLabels));
        for (String label : labels) {
            if (allLabelSet.contains(label)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every entry of labels is in labelSet, and an empty labels array gives true.
     */
    private Boolean isContainAllLabels(Set<String> labelSet, String[] labels) {
        for (String label : labels) {
            if (!labelSet.contains(label)) {
                return false;
            }
        }
        return true;
    }
}
