/*
 * Builds realtime monitoring views for one OB cluster and the resources under it: zones, servers,
 * tenants, units, hosts, proxy clusters and proxy servers. Each query method loads a resource list
 * (cached provider data, or units from ClusterUnitService), narrows it with optional id and status
 * lists, and pages it in memory. It then attaches metric values from MetricService, grouped by a
 * Prometheus label, and active alarm counts per level from the alarm search service, grouped by an
 * alarm label. queryMetricOverviews runs the scope queries in parallel on realtimeMetricExecutor
 * under the caller's security context, then adds proxy servers per proxy cluster and units per
 * tenant. PropertyManager flags gate every metric and alarm lookup.
 */
package com.veldevel.ocp.monitor.query;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.IOcpAlarmSearchService;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricScope;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.RealtimeMetricService;
import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.model.TopMetricValue;
import com.veldevel.ocp.monitor.model.realtime.AlarmOverview;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.MetricsOverview;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObZoneMetrics;
import com.veldevel.ocp.monitor.model.realtime.RealtimeAlarms;
import com.veldevel.ocp.monitor.model.realtime.RealtimeUnitConfig;
import com.veldevel.ocp.monitor.model.realtime.RelateTenant;
import com.veldevel.ocp.monitor.model.realtime.UnitMetrics;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.query.util.RealtimeResourceProvider;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ClusterUnitService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListUnitParam;
import com.veldevel.ocp.obops.resource.model.UnitInfo;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from injected services. Each public query returns resource models with their
 * metrics and alarms fields set from maps built per call. When a feature flag is off or a lookup
 * fails, those maps are empty, so the fields are set to null rather than left with old values.
 */
@Service
@Slf4j
public class RealtimeMetricServiceImpl implements RealtimeMetricService {

    /**
     * Key under which TopMetricValue.toMap exposes the metric name. getResourceMetricMap uses that
     * name as the inner map key.
     */
    private static final String QUERY_REALTIME_MAP_KEY_METRIC = "metric";
    /**
     * Key under which TopMetricValue.toMap exposes the metric value. getResourceMetricMap stores
     * it as the value paired with the metric name.
     */
    private static final String QUERY_REALTIME_MAP_KEY_DATA = "data";

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ClusterUnitService clusterUnitService;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private MetricService metricService;

    @Autowired
    private IOcpAlarmSearchService ocpAlarmSearchService;

    @Autowired
    private RealtimeResourceProvider realtimeResourceProvider;

    @Autowired
    private CachedQueryHelper cachedQueryHelper;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private MetricMetaService metricMetaService;

    /**
     * Pool shared by every asynchronous query in queryMetricOverviews and
     * concurrentQueryUnitMetrics. Tasks reach it wrapped by withSecurityContext, so each worker
     * thread sees the requesting user's context.
     */
    @Autowired
    @Qualifier("realtimeMetricExecutor")
    private ThreadPoolTaskExecutor realtimeMetricExecutor;

    /**
     * Single-object variant: there is no paging, and the cluster itself is both the label filter
     * and the result. An unknown id returns an empty built object, with no metric or alarm lookup.
     */
    @Override
    public ObClusterMetrics queryObClusterMetrics(Long id, String metrics) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        ObClusterMetrics obClusterMetrics = realtimeResourceProvider.getObCluster(id);
        if (obClusterMetrics == null) {
            return ObClusterMetrics.builder().build();
        }

        // Both labels narrow the series to this cluster. Grouping by the same two labels yields
        // one row per metric, keyed below by cluster name.
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obClusterMetrics.getName())));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obClusterMetrics.getObClusterId())));
        String groupBy = String.format("%s,%s", "ob_cluster_name", "ob_cluster_id");
        // Metrics are queried only when both the global realtime flag and the cluster-scope flag
        // are on. Otherwise the map is empty and setMetrics receives null.
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorClusterEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("ob_cluster_name"));

        // Single alarm target in the form "ob=<name>;obId=<id>", matching the cluster-scope
        // targets the alarm search expects for OceanBase clusters.
        List<String> alarmTargets =
                Lists.newArrayList("ob=" + obClusterMetrics.getName() + ";obId="
                        + obClusterMetrics.getObClusterId());
        // Alarm map keys come from each alarm's obregion label, and the lookup below uses the
        // cluster name. The cluster therefore receives alarms only for alarms whose obregion label
        // equals that name.
        Map<String, List<RealtimeAlarms>> resourceAlarmMap =
                queryResourceAlarmMap(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, alarmTargets, metrics,
                        (alarm) -> (String) alarm.getLabels().get("obregion"));

        obClusterMetrics.setMetrics(resourceMetricMap.get(obClusterMetrics.getName()));
        obClusterMetrics.setAlarms(resourceAlarmMap.get(obClusterMetrics.getName()));

        return obClusterMetrics;
    }

    /**
     * Zones carry metrics only, with no alarms. zoneIdList narrows the cached zone list before
     * paging, and metric rows are matched to zones by the obzone label against the zone name.
     */
    @Override
    public Page<ObZoneMetrics> queryObZoneMetrics(Long id, List<Long> zoneIdList, String metrics, Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<ObZoneMetrics> filteredObZoneMetricsList = realtimeResourceProvider.getCachedObZones(id);

        if (CollectionUtils.isNotEmpty(zoneIdList)) {
            filteredObZoneMetricsList = filteredObZoneMetricsList.stream()
                    .filter(zone -> zoneIdList.contains(zone.getId()))
                    .collect(Collectors.toList());
        }

        // The total is taken after filtering and before paging, so the returned Page reports every
        // matching zone while holding only the requested slice.
        long totalElements = filteredObZoneMetricsList.size();
        List<ObZoneMetrics> obZoneMetricsList =
                PaginationUtils.paging(filteredObZoneMetricsList, pageable.getPageNumber(), pageable.getPageSize())
                        .getList();

        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obCluster.getName())));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obCluster.getObClusterId())));
        // Adding obzone to the grouping splits the cluster-level series into one row per zone and
        // metric. The extractor then keys the map by zone name.
        String groupBy = String.format("%s,%s,%s", "ob_cluster_name", "ob_cluster_id", "obzone");
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorClusterEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("obzone"));

        // Only zones on the current page are filled. A zone with no matching series gets null
        // metrics.
        obZoneMetricsList.forEach((zone) -> zone.setMetrics(resourceMetricMap.get(zone.getName())));

        return new PageImpl<>(obZoneMetricsList, pageable, totalElements);
    }

    /**
     * Each of the three filters is applied only when its list is non-empty, and they chain, so a
     * server must match every supplied list to stay.
     */
    @Override
    public Page<ObServerMetrics> queryObServerMetrics(Long id, String metrics, List<Long> serverIdList, List<ObServerStatus> statusList,
            List<String> zoneList, Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<ObServerMetrics> filteredObServerMetricsList = realtimeResourceProvider.getObServers(id);

        filteredObServerMetricsList = filterByListIfNotEmpty(filteredObServerMetricsList, serverIdList, ObServerMetrics::getId);
        filteredObServerMetricsList = filterByListIfNotEmpty(filteredObServerMetricsList, statusList, ObServerMetrics::getStatus);
        filteredObServerMetricsList = filterByListIfNotEmpty(filteredObServerMetricsList, zoneList, ObServerMetrics::getZoneName);

        long totalElements = filteredObServerMetricsList.size();
        List<ObServerMetrics> obServerMetricsList = PaginationUtils
                .paging(filteredObServerMetricsList, pageable.getPageNumber(), pageable.getPageSize()).getList();

        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obCluster.getName())));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obCluster.getObClusterId())));
        String groupBy = String.format("%s,%s,%s", "ob_cluster_name", "ob_cluster_id", "svr_ip");
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorClusterEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("svr_ip"));

        // Alarm targets cover every server of the cluster, not only this page. Results are keyed
        // by the svr_ip label, and only paged servers read them back, by IP.
        List<String> alarmTargets = realtimeResourceProvider.getObServerAlarmTargetsByCluster(id);
        Map<String, List<RealtimeAlarms>> resourceAlarmMap =
                queryResourceAlarmMap(OcpAppType.OCEANBASE, OcpAlarmScope.HOST, alarmTargets, metrics,
                        (alarm) -> (String) alarm.getLabels().get("svr_ip"));

        // Metrics and alarms are joined to servers by IP string. A server absent from either map
        // gets null for that field.
        obServerMetricsList.forEach((server) -> {
            server.setMetrics(resourceMetricMap.get(server.getIp()));
            server.setAlarms(resourceAlarmMap.get(server.getIp()));
        });

        return new PageImpl<>(obServerMetricsList, pageable, totalElements);
    }

    /**
     * Proxy clusters are matched to metrics by their numeric id and to alarms by the
     * obproxy_cluster_id alarm label. Both maps have string keys, so the lookups below convert the
     * id with toString.
     */
    @Override
    public Page<ObProxyClusterMetrics> queryObProxyClusterMetrics(Long id, String metrics, List<ObproxyClusterStatus> statusList,
            Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        List<ObProxyClusterMetrics> filteredObProxyClusterMetricsList = realtimeResourceProvider.getObProxyClusters(id);
        filteredObProxyClusterMetricsList = filterByListIfNotEmpty(filteredObProxyClusterMetricsList, statusList,
                ObProxyClusterMetrics::getStatus);

        long totalElements = filteredObProxyClusterMetricsList.size();
        List<ObProxyClusterMetrics> obProxyClusterMetricsList = PaginationUtils
                .paging(filteredObProxyClusterMetricsList, pageable.getPageNumber(), pageable.getPageSize()).getList();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        // Builds an anchored alternation over the ids on this page only. For example, ids 3 and 7
        // give "^(3|7)$", matched as a regex selector, so series for clusters on other pages are
        // not fetched.
        String clusterIdsRegex = obProxyClusterMetricsList.stream()
                .map(cluster -> String.valueOf(cluster.getId()))
                .collect(Collectors.joining("|", "^(", ")$"));
        labels.add(new OcpPrometheusLabel("obproxy_cluster_id", clusterIdsRegex, VectorSelectorType.MATCH_REGEX));
        // The OB cluster name is added under the label "cluster", which ties the proxy series to
        // this OB cluster.
        labels.add(new OcpPrometheusLabel("cluster", obCluster.getName()));
        String groupBy = "obproxy_cluster_id";
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorObproxyEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("obproxy_cluster_id"));

        // One alarm target per paged proxy cluster, in the form "odp=<proxy cluster name>".
        List<String> alarmTargets =
                obProxyClusterMetricsList.stream().map(obproxyCluster -> "odp=" + obproxyCluster.getName())
                        .collect(Collectors.toList());
        Map<String, List<RealtimeAlarms>> resourceAlarmMap = queryResourceAlarmMap(OcpAppType.OBPROXY,
                OcpAlarmScope.CLUSTER, alarmTargets,
                metrics, (alarm) -> (String) alarm.getLabels().get("obproxy_cluster_id"));

        obProxyClusterMetricsList.forEach((obProxyCluster) -> {
            obProxyCluster.setMetrics(resourceMetricMap.get(obProxyCluster.getId().toString()));
            obProxyCluster.setAlarms(resourceAlarmMap.get(obProxyCluster.getId().toString()));
        });

        return new PageImpl<>(obProxyClusterMetricsList, pageable, totalElements);
    }

    /**
     * The id argument is used only to find the OB cluster name for the "cluster" label. The server
     * list and the obproxy_cluster_id label both come from obproxyClusterId.
     */
    @Override
    public Page<ObProxyServerMetrics> queryObProxyServerMetrics(Long id, String metrics, Long obproxyClusterId,
            List<Long> serverIdList, List<ObproxyServerStatus> statusList, Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        List<ObProxyServerMetrics> filteredObProxyServerMetricsList =
                realtimeResourceProvider.getObProxyServers(obproxyClusterId);
        filteredObProxyServerMetricsList =
                filterByListIfNotEmpty(filteredObProxyServerMetricsList, serverIdList, ObProxyServerMetrics::getId);
        filteredObProxyServerMetricsList =
                filterByListIfNotEmpty(filteredObProxyServerMetricsList, statusList, ObProxyServerMetrics::getStatus);

        long totalElements = filteredObProxyServerMetricsList.size();
        List<ObProxyServerMetrics> obProxyServerMetricsList = PaginationUtils
                .paging(filteredObProxyServerMetricsList, pageable.getPageNumber(), pageable.getPageSize()).getList();

        // The proxy cluster entity is looked up here because its name is needed to build the alarm
        // targets below.
        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        ObproxyClusterEntity obproxyCluster = cachedQueryHelper.findObproxyCluster(obproxyClusterId);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("obproxy_cluster_id", String.valueOf(obproxyClusterId)));
        labels.add(new OcpPrometheusLabel("cluster", obCluster.getName()));
        String groupBy = "svr_ip";
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorObproxyEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("svr_ip"));

        // Targets take the form "odp=<proxy cluster name>;ip=<server ip>", one per server on this
        // page. Alarms come back keyed by svr_ip and are matched to servers by IP.
        List<String> alarmTargets = obProxyServerMetricsList
                .stream().map(server -> "odp=" + obproxyCluster.getName() + ";ip=" + server.getIp())
                .collect(Collectors.toList());
        Map<String, List<RealtimeAlarms>> resourceAlarmMap = queryResourceAlarmMap(OcpAppType.OBPROXY,
                OcpAlarmScope.HOST, alarmTargets,
                metrics, (alarm) -> (String) alarm.getLabels().get("svr_ip"));

        obProxyServerMetricsList.forEach((obProxyServer) -> {
            obProxyServer.setMetrics(resourceMetricMap.get(obProxyServer.getIp()));
            obProxyServer.setAlarms(resourceAlarmMap.get(obProxyServer.getIp()));
        });

        return new PageImpl<>(obProxyServerMetricsList, pageable, totalElements);
    }

    /**
     * Tenant metrics and alarms are keyed by tenant name. Rows are grouped by tenant_name under
     * the cluster's name and id labels, and alarms by their tenant_name label.
     */
    @Override
    public Page<ObTenantMetrics> queryObTenantMetrics(Long id, String metrics, List<Long> tenantIdList, List<TenantStatus> statusList,
            Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        List<ObTenantMetrics> filteredObTenantMetricsList = realtimeResourceProvider.getObTenants(id);
        filteredObTenantMetricsList = filterByListIfNotEmpty(filteredObTenantMetricsList, tenantIdList, ObTenantMetrics::getId);
        filteredObTenantMetricsList = filterByListIfNotEmpty(filteredObTenantMetricsList, statusList, ObTenantMetrics::getStatus);

        long totalElements = filteredObTenantMetricsList.size();
        List<ObTenantMetrics> obTenantMetricsList = PaginationUtils
                .paging(filteredObTenantMetricsList, pageable.getPageNumber(), pageable.getPageSize()).getList();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obCluster.getName())));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obCluster.getObClusterId())));
        String groupBy = "tenant_name";
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorTenantEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, (map) -> map.get("tenant_name"));

        // Targets cover every tenant in the cluster. Only tenants on the current page read their
        // entries back by name.
        List<String> alarmTargets = realtimeResourceProvider.getObTenantAlarmTargetsByCluster(id);
        Map<String, List<RealtimeAlarms>> resourceAlarmMap =
                queryResourceAlarmMap(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT, alarmTargets, metrics,
                        (alarm) -> (String) alarm.getLabels().get("tenant_name"));

        obTenantMetricsList.forEach((tenant) -> {
            tenant.setMetrics(resourceMetricMap.get(tenant.getName()));
            tenant.setAlarms(resourceAlarmMap.get(tenant.getName()));
        });

        return new PageImpl<>(obTenantMetricsList, pageable, totalElements);
    }

    /**
     * Units come from ClusterUnitService for one tenant, not from the realtime resource provider.
     * Metrics use a composite key, because a tenant's units are told apart by server.
     * Related-tenant data comes from a live operator listing of all units in the cluster.
     */
    @Override
    public Page<UnitMetrics> queryUnitMetrics(Long id, Long tenantId, List<Long> unitIdList, String metrics, Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        List<UnitMetrics> unitMetricsList = new ArrayList<>();
        ListUnitParam param = ListUnitParam.builder().tenantId(tenantId).build();
        List<UnitInfo> units = clusterUnitService.listUnitInfo(id, param);
        units = filterByListIfNotEmpty(units, unitIdList, UnitInfo::getObUnitId);

        long totalElements = units.size();
        units = PaginationUtils.paging(units, pageable.getPageNumber(), pageable.getPageSize()).getList();

        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obCluster.getName())));
        labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obCluster.getObClusterId())));
        // Grouping by tenant and server gives one row per unit location. The extractor below joins
        // both labels with "|", so tenant t1 on server ip1 is keyed "t1|ip1", and the loop
        // rebuilds the same string from each unit.
        String groupBy = String.format("%s,%s", "tenant_name", "svr_ip");
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorTenantEnabled();
        Map<Object, Map<Object, Object>> resourceMetricMap =
                getResourceMetricMap(queryEnabled, metrics, labels, groupBy,
                        (map) -> String.format("%s|%s", map.get("tenant_name"), map.get("svr_ip")));

        // Lists every unit in the cluster through a freshly created operator. This covers all
        // tenants, so the map built next can resolve any paged unit.
        ObOperator obOperator = userObOperatorFactory.createObOperator(id);
        List<ObUnit> obUnits = obOperator.resource().listAllUnits();
        Map<Long, RelateTenant> unitToRelatedTenant = new HashMap<>();
        // Maps OB-side tenant ids to the platform's tenant ids. Collectors.toMap throws
        // IllegalStateException if two cached tenants share an ObTenantId.
        Map<Long, Long> obtenantIdToTenantIdMap = cachedQueryHelper.findObTenantsByClusterId(id).stream()
                .collect(Collectors.toMap(ObTenantOverview::getObTenantId, ObTenantOverview::getId));

        // A unit whose OB tenant id has no cached tenant still gets a RelateTenant, but with a
        // null tenantId.
        for (ObUnit obUnit : obUnits) {
            unitToRelatedTenant.put(obUnit.getUnitId(), RelateTenant.builder()
                    .tenantId(obtenantIdToTenantIdMap.get(obUnit.getTenantId()))
                    .tenantName(obUnit.getTenantName())
                    .clusterId(id)
                    .build());
        }

        // Converts only the paged units. unit.getUnitConfig() must be non-null, because its
        // getters are called directly. A unit missing from the operator listing gets a null
        // relateTenant.
        for (UnitInfo unit : units) {
            UnitConfig unitConfig = unit.getUnitConfig();

            UnitMetrics unitMetrics = UnitMetrics.builder()
                    .id(unit.getObUnitId())
                    .serverIp(unit.getSvrIp())
                    .status(unit.getStatus())
                    .unitConfig(new RealtimeUnitConfig(unitConfig.getMaxCpuCoreCount(),
                        unitConfig.getMaxMemoryByte(), unitConfig.getName()))
                    .metrics(resourceMetricMap.get(String.format("%s|%s", unit.getTenantName(),
                        unit.getSvrIp())))
                    .relateTenant(unitToRelatedTenant.get(unit.getObUnitId()))
                    .build();
            unitMetricsList.add(unitMetrics);
        }

        return new PageImpl<>(unitMetricsList, pageable, totalElements);
    }

    /**
     * The host list depends on serviceType. The zone filter applies only to OB_CLUSTER hosts,
     * because the other lists are not narrowed by zone here.
     */
    @Override
    public Page<HostMetrics> queryHostMetrics(Long id, String metrics, HostServiceType serviceType, List<Long> hostIdList,
            List<String> zoneNameList, List<HostStatus> statusList, Pageable pageable) {
        Validate.isTrue(StringUtils.isNotEmpty(metrics), "Metrics cannot be empty");

        List<HostMetrics> filteredHostMetricsList = realtimeResourceProvider.getHosts(id, serviceType);
        filteredHostMetricsList = filterByListIfNotEmpty(filteredHostMetricsList, hostIdList, HostMetrics::getId);
        filteredHostMetricsList = filterByListIfNotEmpty(filteredHostMetricsList, statusList, HostMetrics::getStatus);
        if (HostServiceType.OB_CLUSTER.equals(serviceType)) {
            filteredHostMetricsList = filterByListIfNotEmpty(filteredHostMetricsList, zoneNameList, HostMetrics::getZoneName);
        }

        long totalElements = filteredHostMetricsList.size();
        List<HostMetrics> hostMetricsList = PaginationUtils
                .paging(filteredHostMetricsList, pageable.getPageNumber(), pageable.getPageSize()).getList();

        // Label choice follows serviceType. OB_CLUSTER hosts filter by cluster name and id, and
        // OB_PROXY hosts by a regex of the cluster's proxy cluster ids. Any other type adds no
        // label, so series are filtered by groupBy alone.
        ObClusterOverviewEntity obCluster = cachedQueryHelper.findObCluster(id);
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        if (HostServiceType.OB_CLUSTER.equals(serviceType)) {
            labels.add(new OcpPrometheusLabel("ob_cluster_name", String.valueOf(obCluster.getName())));
            labels.add(new OcpPrometheusLabel("ob_cluster_id", String.valueOf(obCluster.getObClusterId())));
        } else if (HostServiceType.OB_PROXY.equals(serviceType)) {
            // Ids are joined with "|" into an alternation. For example, proxy clusters 4 and 9
            // give "4|9", sent as a regex selector on obproxy_cluster_id.
            List<String> proxyIds =
                    cachedQueryHelper.findObProxyClustersByObCluster(obCluster.getObClusterId(), obCluster.getName())
                            .stream()
                            .map(proxyCluster -> proxyCluster.getId().toString()).collect(Collectors.toList());
            labels.add(new OcpPrometheusLabel("obproxy_cluster_id", String.join("|", proxyIds),
                    VectorSelectorType.MATCH_REGEX));
        }
        String groupBy = "svr_ip";
        Boolean queryEnabled =
                propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorHostEnabled();
        // The host query is the only caller that passes QueryRouteType.UNSET. Every other query
        // goes through the overload that fixes NOT_ROUTED.
        Map<Object, Map<Object, Object>> resourceMetricMap = getResourceMetricMap(queryEnabled, metrics,
                labels, groupBy, QueryRouteType.UNSET, (map) -> map.get("svr_ip"));

        // Defaults to the observer hosts' targets. OB_PROXY replaces them with the proxy hosts'
        // targets. Alarms are searched as OCP host alarms and keyed by svr_ip.
        List<String> alarmTargets = realtimeResourceProvider.getObserverHostAlarmTargetsByCluster(id);
        if (HostServiceType.OB_PROXY.equals(serviceType)){
            alarmTargets = realtimeResourceProvider.getObproxyHostAlarmTargetsByCluster(id);
        }
        Map<String, List<RealtimeAlarms>> resourceAlarmMap =
                queryResourceAlarmMap(OcpAppType.OCP, OcpAlarmScope.HOST, alarmTargets, metrics,
                        (alarm) -> (String) alarm.getLabels().get("svr_ip"));

        hostMetricsList.forEach((host) -> {
            host.setMetrics(resourceMetricMap.get(host.getIp()));
            host.setAlarms(resourceAlarmMap.get(host.getIp()));
        });

        return new PageImpl<>(hostMetricsList, pageable, totalElements);
    }

    /**
     * Fetches every metric meta for the cluster and groups the metric names by scope. It runs the
     * cluster, zone, server, proxy-cluster, tenant and host queries in parallel, then proxy
     * servers and units. Any failure in the main block is logged and rethrown as a
     * RuntimeException.
     */
    @Override
    public MetricsOverview queryMetricOverviews(Long id) {
        // One page of Integer.MAX_VALUE rows is used both to load every metric meta and to call
        // the paged query methods. Each sub-query therefore returns its whole filtered list in a
        // single page.
        Pageable pageable = PageRequest.of(0, Integer.MAX_VALUE);
        List<RealtimeMonitorMeta> realtimeMonitorMetas =
                metricMetaService.listMetricMetasForRealtimeMonitor(null, id, pageable).getContent();
        // Metas with a null metric are dropped. The rest are grouped by scope into one
        // comma-joined string, such as "cpu,mem" for HOST. A scope with no metas has no entry, so
        // its query receives null metrics, which that method's Validate rejects.
        Map<RealtimeMonitorMetricScope, String> scopeToMetricsMap =
                realtimeMonitorMetas.stream()
                        .filter((meta) -> meta.getMetric() != null)
                        .collect(Collectors.groupingBy(
                                meta -> RealtimeMonitorMetricScope.fromValue(meta.getScope()),
                                Collectors.mapping(RealtimeMonitorMeta::getMetric, Collectors.joining(","))));

        // Runs before the try block, so a missing cluster, or one with 30 or more servers,
        // surfaces as Validate's IllegalArgumentException, not the wrapped RuntimeException.
        ClusterInfo basicClusterInfo = clusterService.getBasicClusterInfo(id);
        Validate.isTrue(
                basicClusterInfo != null && basicClusterInfo.getServerCount() < 30,
                "server count is exceeding the limit of 30.");

        try {
            // Each supplier is wrapped on this request thread. withSecurityContext therefore
            // captures the caller's context, and pool threads run the query as that user.
            CompletableFuture<ObClusterMetrics> obClusterMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryObClusterMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.CLUSTER))),
                    realtimeMetricExecutor
            );
            CompletableFuture<List<ObZoneMetrics>> obZoneMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryObZoneMetrics(id, null, scopeToMetricsMap.get(RealtimeMonitorMetricScope.ZONE), pageable)
                            .getContent()),
                    realtimeMetricExecutor
            );
            CompletableFuture<List<ObServerMetrics>> obServerMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryObServerMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.OBSERVER), null,
                                null, null, pageable).getContent()),
                    realtimeMetricExecutor
            );
            CompletableFuture<List<ObProxyClusterMetrics>> obProxyClusterMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryObProxyClusterMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.OBPROXYCLUSTER),
                                    null, pageable)
                            .getContent()),
                    realtimeMetricExecutor
            );
            CompletableFuture<List<ObTenantMetrics>> obTenantMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryObTenantMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.TENANT), null, null,
                            pageable).getContent()),
                    realtimeMetricExecutor
            );
            CompletableFuture<List<HostMetrics>> hostMetricsFuture = CompletableFuture.supplyAsync(
                    withSecurityContext(() -> queryHostMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.HOST), HostServiceType.OB_CLUSTER,
                                    null, null, null, pageable)
                            .getContent()),
                    realtimeMetricExecutor
            );

            // Waits up to 30 seconds for all six futures together. A timeout or a failed future
            // throws here and is caught below, so the overview is all-or-nothing for these six
            // scopes.
            CompletableFuture.allOf(
                            obClusterMetricsFuture,
                            obZoneMetricsFuture,
                            obServerMetricsFuture,
                            obProxyClusterMetricsFuture,
                            obTenantMetricsFuture,
                            hostMetricsFuture)
                    .get(30, TimeUnit.SECONDS);

            // allOf has completed normally by this point, so each get returns without blocking.
            ObClusterMetrics obClusterMetrics = obClusterMetricsFuture.get();
            List<ObZoneMetrics> obZoneMetricsList = obZoneMetricsFuture.get();
            List<ObServerMetrics> obServerMetricsList = obServerMetricsFuture.get();
            List<ObProxyClusterMetrics> obProxyClusterMetricsList = obProxyClusterMetricsFuture.get();
            List<ObTenantMetrics> obTenantMetricsList = obTenantMetricsFuture.get();
            List<HostMetrics> hostMetricsList = hostMetricsFuture.get();

            // Proxy server queries run one after another on this thread, once per proxy cluster,
            // with no executor and no timeout. Each result is keyed by its proxy cluster id.
            List<Long> obproxyClusterIds = obProxyClusterMetricsList.stream()
                    .map(ObProxyClusterMetrics::getId)
                    .collect(Collectors.toList());
            Map<Long, List<ObProxyServerMetrics>> obProxyServerMetricsMap = new HashMap<>();
            obproxyClusterIds.forEach(obproxyClusterId -> obProxyServerMetricsMap.put(obproxyClusterId,
                    queryObProxyServerMetrics(id, scopeToMetricsMap.get(RealtimeMonitorMetricScope.OBPROXYSERVER), obproxyClusterId, null, null, pageable)
                            .getContent()));

            // Unit metrics are fetched per tenant in the overview, so every tenant on the cluster
            // gets its own entry in the unit map.
            List<Long> tenantIds = obTenantMetricsList.stream().map(ObTenantMetrics::getId).collect(Collectors.toList());
            Map<Long, List<UnitMetrics>> unitMetricsMap = concurrentQueryUnitMetrics(id, tenantIds, scopeToMetricsMap, pageable);

            return MetricsOverview.builder()
                    .obClusterMetrics(obClusterMetrics)
                    .obZoneMetricsList(obZoneMetricsList)
                    .obServerMetricsList(obServerMetricsList)
                    .obProxyClusterMetricsList(obProxyClusterMetricsList)
                    .obProxyServerMetricsMap(obProxyServerMetricsMap)
                    .obTenantMetricsList(obTenantMetricsList)
                    .unitMetricsMap(unitMetricsMap)
                    .hostMetricsList(hostMetricsList)
                    .build();
        } catch (Exception e) {
            log.error("Failed to query metric overviews for clusterId: {}", id, e);
            throw new RuntimeException("Failed to query metric overviews", e);
        }
    }

    /**
     * Starts one executor task per tenant and waits up to 30 seconds in total. Tenants whose query
     * failed are logged and left out of the returned map. A timeout is thrown to
     * queryMetricOverviews.
     */
    private Map<Long, List<UnitMetrics>> concurrentQueryUnitMetrics(Long id, List<Long> tenantIds,
                                                                    Map<RealtimeMonitorMetricScope, String> scopeToMetricsMap, Pageable pageable)
            throws InterruptedException, ExecutionException, TimeoutException {
        Map<Long, List<UnitMetrics>> unitMetricsMap = new HashMap<>();

        // Each task returns a (tenantId, units) pair, so results can be collected without reading
        // back from a shared structure. The stream is collected eagerly, which starts every future
        // before waiting.
        List<CompletableFuture<Map.Entry<Long, List<UnitMetrics>>>> unitMetricsFutures = tenantIds.stream()
                .map(tenantId -> CompletableFuture.<Map.Entry<Long, List<UnitMetrics>>>supplyAsync(
                        withSecurityContext(() -> {
                            List<UnitMetrics> unitMetrics = queryUnitMetrics(id, tenantId, null, scopeToMetricsMap.get(RealtimeMonitorMetricScope.UNIT), pageable)
                                    .getContent();
                            return new AbstractMap.SimpleEntry<>(tenantId, unitMetrics);
                        }),
                        realtimeMetricExecutor
                ))
                .collect(Collectors.toList());

        // The map is a plain HashMap. It is filled in a single thenRun callback after every future
        // has completed, so it is never written concurrently. A failed future fails allOf, so its
        // failure is dropped there and the callback still runs.
        CompletableFuture.allOf(unitMetricsFutures.toArray(new CompletableFuture[0]))
                .exceptionally(e -> null)
                .thenRun(() -> unitMetricsFutures.forEach(future -> {
                    try {
                        Map.Entry<Long, List<UnitMetrics>> entry = future.get();
                        unitMetricsMap.put(entry.getKey(), entry.getValue());
                    } catch (Exception e) {
                        // The futures list was built in tenantIds order, so a future's index gives
                        // the tenant id for the log. "unknown" is logged when the index falls
                        // outside tenantIds.
                        log.error("Failed to get unit metrics for tenantId: {}", unitMetricsFutures.indexOf(future) < tenantIds.size() ? tenantIds.get(unitMetricsFutures.indexOf(future)) : "unknown", e);
                    }
                }))
                .get(30L, TimeUnit.SECONDS);

        return unitMetricsMap;
    }

    /**
     * Builds alarm level counts for each resource category of the cluster from the provider's
     * alarm targets. queryResourceAlarms throws when a search fails, so one failing category
     * aborts the whole overview.
     */
    @Override
    public AlarmOverview queryAlarmOverviews(Long id) {
        AlarmOverview alarmOverview = new AlarmOverview();
        alarmOverview.setObClusterAlarms(queryResourceAlarms(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER,
                realtimeResourceProvider.getObClusterAlarmTargetsByCluster(id)));
        alarmOverview.setObServerAlarms(queryResourceAlarms(OcpAppType.OCEANBASE, OcpAlarmScope.HOST,
                realtimeResourceProvider.getObServerAlarmTargetsByCluster(id)));
        alarmOverview.setObTenantAlarms(queryResourceAlarms(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT,
                realtimeResourceProvider.getObTenantAlarmTargetsByCluster(id)));
        // Observer hosts, proxy hosts and their combined distinct set are each searched separately
        // as OCP host alarms, giving three independent count lists.
        alarmOverview.setObserverHostAlarms(queryResourceAlarms(OcpAppType.OCP, OcpAlarmScope.HOST,
                realtimeResourceProvider.getObserverHostAlarmTargetsByCluster(id)));
        alarmOverview.setObproxyServerHostAlarms(queryResourceAlarms(OcpAppType.OCP, OcpAlarmScope.HOST,
                realtimeResourceProvider.getObproxyHostAlarmTargetsByCluster(id)));
        alarmOverview.setHostAlarms(queryResourceAlarms(OcpAppType.OCP, OcpAlarmScope.HOST,
                realtimeResourceProvider.getObserverAndObProxyDistinctHostAlarmTargetsByCluster(id)));
        alarmOverview.setObProxyClusterAlarms(queryResourceAlarms(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER,
                realtimeResourceProvider.getObProxyClusterAlarmTargetsByCluster(id)));
        // One entry per proxy cluster key returned by the provider, each holding the level counts
        // for that cluster's proxy server targets.
        alarmOverview.setObProxyServerAlarmsMap(realtimeResourceProvider.getObProxyServerAlarmTargetsMapByCluster(id).entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> queryResourceAlarms(OcpAppType.OBPROXY, OcpAlarmScope.HOST, entry.getValue()))));
        alarmOverview.countAlarms();
        return alarmOverview;
    }

    /**
     * Convenience overload for all resource queries except hosts: it fixes the route type to
     * NOT_ROUTED.
     */
    private Map<Object, Map<Object, Object>> getResourceMetricMap(Boolean queryEnabled, String metrics, List<OcpPrometheusLabel> labels,
            String groupBy, Function<Map<Object, Object>, Object> extractKeyFunc) {
        return getResourceMetricMap(queryEnabled, metrics, labels, groupBy, QueryRouteType.NOT_ROUTED, extractKeyFunc);
    }

    /**
     * Returns a map from resource key to {metric name → value}. It is empty when queryEnabled is
     * false or when the query throws, so a failed metric backend degrades to null metrics instead
     * of failing the request.
     */
    private Map<Object, Map<Object, Object>> getResourceMetricMap(Boolean queryEnabled, String metrics, List<OcpPrometheusLabel> labels,
            String groupBy, QueryRouteType routeType, Function<Map<Object, Object>, Object> extractKeyFunc) {
        Map<Object, Map<Object, Object>> resourceMetricMap = new HashMap<>();
        if (queryEnabled) {
            try {
                List<TopMetricValue> metricValues = queryRealtimeMetrics(metrics, labels, groupBy, routeType);
                // Each TopMetricValue becomes one single-entry inner map. Rows that share a key
                // are merged. For example, rows (ip1, cpu, 0.4) and (ip1, mem, 0.7) become ip1 →
                // {cpu: 0.4, mem: 0.7}.
                resourceMetricMap = metricValues.stream()
                        .map(TopMetricValue::toMap)
                        .collect(Collectors.toMap(
                                extractKeyFunc,
                                map -> {
                                    Map<Object, Object> innerMap = new HashMap<>();
                                    innerMap.put(map.get(QUERY_REALTIME_MAP_KEY_METRIC), map.get(QUERY_REALTIME_MAP_KEY_DATA));
                                    return innerMap;
                                },
                                (existingMap, newMap) -> {
                                    existingMap.putAll(newMap);
                                    return existingMap;
                                }));
            } catch (Exception e) {
                log.error("Get resource metric map failed. metrics = {}, labels = {}, groupBy = {}",
                    metrics, labels, groupBy, e);
            }
        }
        return resourceMetricMap;
    }

    /**
     * The window ends the configured offset before now and spans the configured duration. With an
     * offset of 10 s and a duration of 60 s, it runs from now−70 s to now−10 s.
     */
    private List<TopMetricValue> queryRealtimeMetrics(String metrics, List<OcpPrometheusLabel> labels, String groupBy, QueryRouteType routeType) {
        OffsetDateTime endTime =
                OffsetDateTime.now().minusSeconds(propertyManager.getRealtimeMonitorQueryEndtimeOffsetSeconds());
        OffsetDateTime startTime = endTime.minusSeconds(propertyManager.getRealtimeQueryDurationSec());
        MetricQueryParams param = MetricQueryParams
                .realtimeMetricParams(metrics, groupBy, startTime, endTime, labels);
        param.setRouteType(routeType);

        return metricService.queryRealtimeTopMetrics(param);
    }

    /**
     * Returns one RealtimeAlarms per level present among the active alarms for the targets, with
     * related metrics left null. An empty or null target list returns an empty list without
     * searching. Disabled flags also return an empty list.
     */
    private List<RealtimeAlarms> queryResourceAlarms(OcpAppType appType, OcpAlarmScope scope, List<String> alarmTargets) {
        List<RealtimeAlarms> resourceAlarms = new ArrayList<>();

        if (CollectionUtils.isEmpty(alarmTargets)) {
            log.warn("No alarm targets found for realtime metrics query.");
            return resourceAlarms;
        }

        if (propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorAlarmEnabled()) {
            EventSearchCondition searchCondition = EventSearchCondition.builder()
                    .appType(appType)
                    .scope(scope)
                    .levels(Lists.newArrayList(1, 2, 3))
                    .alarmTargets(alarmTargets)
                    .build();
            try {
                // Requests a single page of Integer.MAX_VALUE rows to get all active alarms, then
                // groups them by level. For example, three level-2 alarms and one level-1 alarm
                // give two entries with counts 3 and 1.
                resourceAlarms = ocpAlarmSearchService
                        .searchActivedAlarms(searchCondition, PageRequest.of(0, Integer.MAX_VALUE))
                        .stream()
                        .collect(Collectors.groupingBy(OcpAlarm::getLevel))
                        .entrySet()
                        .stream()
                        .map(entry -> new RealtimeAlarms(entry.getKey(), entry.getValue().size(), null))
                        .collect(Collectors.toList());

            } catch (Exception e) {
                // Unlike queryResourceAlarmMap, a search failure is rethrown here, so callers of
                // queryAlarmOverviews see the error.
                log.error("queryResourceAlarms failed. ", e);
                throw new RuntimeException("queryResourceAlarms failed. ", e);
            }
        }

        return resourceAlarms;
    }

    /**
     * Groups active alarms first by resource key (from groupFunc) and then by level. For each
     * pair, it records the alarm count and the requested metrics that those alarms mention. The
     * map is empty when flags are off or the search fails.
     */
    private Map<String, List<RealtimeAlarms>> queryResourceAlarmMap(OcpAppType appType, OcpAlarmScope scope,
            List<String> alarmTargets, String metrics, Function<OcpAlarm, String> groupFunc) {

        // An alarm's related metric is read from its "metrics" label. Alarms without that label
        // contribute null, which the later filter drops unless the requested list contains it.
        Function<OcpAlarm, String> extractMetricFunc = alarm -> (String) alarm.getLabels().get("metrics");

        Map<String, List<RealtimeAlarms>> resourceToAlarmsMap = new HashMap<>();
        if (propertyManager.getRealtimeMonitorEnabled() && propertyManager.getRealtimeMonitorAlarmEnabled()) {
            // Requested metric names are split on commas and trimmed, so "cpu, mem" matches alarm
            // labels "cpu" and "mem". metrics must be non-null, which each public caller ensures
            // through Validate.
            List<String> metricsList =
                    Arrays.stream(metrics.split(",")).map(String::trim).collect(Collectors.toList());

            EventSearchCondition searchCondition = EventSearchCondition.builder()
                    .appType(appType)
                    .scope(scope)
                    .levels(Lists.newArrayList(1, 2, 3))
                    .alarmTargets(alarmTargets)
                    .build();
            try {
                resourceToAlarmsMap = ocpAlarmSearchService
                        .searchActivedAlarms(searchCondition, PageRequest.of(0, Integer.MAX_VALUE))
                        .stream()
                        .collect(Collectors.groupingBy(groupFunc, Collectors.groupingBy(OcpAlarm::getLevel)))
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue().entrySet().stream()
                                        .map(innerEntry -> {
                                            // The count includes every alarm at this level for the
                                            // resource, while relatedMetrics keeps only distinct
                                            // requested names. For example, three level-1 alarms
                                            // labelled cpu, cpu and disk, with metrics "cpu,mem",
                                            // give count 3 and relatedMetrics [cpu].
                                            List<String> relatedMetrics = innerEntry.getValue().stream()
                                                    .map(extractMetricFunc)
                                                    .collect(Collectors.toList());
                                            RealtimeAlarms realtimeAlarms = new RealtimeAlarms();
                                            realtimeAlarms.setAlarmLevel(innerEntry.getKey());
                                            realtimeAlarms.setAlarmCount(relatedMetrics.size());
                                            relatedMetrics = relatedMetrics.stream()
                                                    .filter(metricsList::contains).distinct()
                                                    .collect(Collectors.toList());
                                            realtimeAlarms.setRelatedMetrics(relatedMetrics);
                                            return realtimeAlarms;
                                        })
                                        .collect(Collectors.toList())
                        ));
            } catch (Exception e) {
                // Logged only: the resource queries then return their items with null alarms
                // instead of failing.
                log.error("queryResourceAlarmMap failed. ", e);
            }
        }
        return resourceToAlarmsMap;
    }

    /**
     * Keeps items whose extracted value is contained in filterList, using equals. A null or empty
     * filter returns the source list itself, not a copy, and the result keeps the source order.
     */
    public static <T, V> List<T> filterByListIfNotEmpty(
            List<T> source,
            List<V> filterList,
            Function<T, V> valueExtractor) {
        if (filterList == null || filterList.isEmpty()) {
            return source;
        }
        return source.stream().filter(item -> filterList.contains(valueExtractor.apply(item)))
                .collect(Collectors.toList());
    }

    /**
     * Captures the SecurityContext of the thread that calls this method, not the one that later
     * runs the supplier. Wrap on the request thread, before handing the supplier to the executor.
     */
    public <T> Supplier<T> withSecurityContext(Supplier<T> supplier) {
        SecurityContext context = SecurityContextHolder.getContext();
        return () -> {
            // The worker's own context is saved and restored in finally. This way a pooled thread
            // does not keep the caller's authentication after the task, even when the supplier
            // throws.
            SecurityContext originalContext = SecurityContextHolder.getContext();
            try {
                SecurityContextHolder.setContext(context);
                return supplier.get();
            } finally {
                SecurityContextHolder.setContext(originalContext);
            }
        };
    }

}
