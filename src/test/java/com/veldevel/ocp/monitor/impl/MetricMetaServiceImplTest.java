/*
 * Exercises the metric meta service against rows saved through the catalogue base. It covers
 * listing metric classes filtered by a version target, listing alarm metrics by app type and
 * scope, listing realtime metas by scope and cluster version, and deleting alarm metrics by key.
 * Class listings are flattened to a compact string, so one assertion checks which classes, groups
 * and metas survive and in what order. Target clusters are saved first and their generated ids go
 * into the condition; an unknown id raises NotFoundException.
 */
package com.veldevel.ocp.monitor.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.model.MetricClass;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.param.MetricMetaCondition;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

class MetricMetaServiceImplTest extends MetricCatalogueTestBase {

    /**
     * One page of 100 is larger than any data set here, so the page content holds every result.
     */
    private static final Pageable PAGE = PageRequest.of(0, 100);

    @Autowired
    private MetricMetaService metricMetaService;
    @Autowired
    private MetricMetaServiceImpl metricMetaServiceImpl;
    @Autowired
    private RealtimeMonitorMetricMetaRepository realtimeRepository;
    @Autowired
    private ObClusterOverviewRepository obClusterRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    /**
     * Saves a cluster with only its version set and returns the generated id used as targetId.
     */
    private Long obCluster(String version) {
        ObClusterOverviewEntity entity = new ObClusterOverviewEntity();
        entity.setObVersion(version);
        return obClusterRepository.save(entity).getId();
    }

    /**
     * Classes as "class{group[meta, ...] ...}", in the order the service returns them.
     */
    private String classes(MetricScope scope, VersionTarget target, Long targetId, boolean queryAll) {
        MetricMetaCondition condition = MetricMetaCondition.builder().target(target).targetId(targetId)
                .queryAll(queryAll).build();
        // Type NORMAL matches the type every base-class factory class gets.
        return metricMetaService.listMetricClasses(scope, MetricType.NORMAL, PAGE, condition).getContent().stream()
                .map(this::describe).collect(Collectors.joining(" "));
    }

    /**
     * For example, class ob with group early holding from_4 and exact, and group late holding
     * open, renders as ob{early[from_4, exact] late[open]}.
     */
    private String describe(MetricClass metricClass) {
        return metricClass.getKey() + metricClass.getMetricGroups().stream()
                .map(g -> g.getKey() + g.getMetrics().stream().map(MetricMeta::getKey).toList())
                .collect(Collectors.joining(" ", "{", "}"));
    }

    @Test
    void metricClassesKeepOnlyMetasVisibleForTheTarget() {
        // The proxy class is in scope ODP, so none of the CLUSTER listings below include it.
        metricClass("ob", MetricScope.CLUSTER);
        metricClass("bounded", MetricScope.CLUSTER);
        metricClass("proxy", MetricScope.ODP);
        // Groups are saved out of order; early has order 1, so it is listed before late.
        group("ob", "late", MonitorItemType.DEFAULT, 2, "late", null);
        group("ob", "early", MonitorItemType.DEFAULT, 1, "early", null);
        group("bounded", "only", MonitorItemType.DEFAULT, 1, "only", null);
        group("proxy", "p", MonitorItemType.DEFAULT, 1, "p", null);
        meta("ob", "late", "open", VersionTarget.OBCLUSTER, null, null, null);
        meta("ob", "early", "from_4", VersionTarget.OBCLUSTER, "4.0.0.0", null, null);
        meta("ob", "early", "until_3", VersionTarget.OBCLUSTER, null, "3.2.4", null);
        meta("ob", "early", "exact", VersionTarget.OBCLUSTER, "4.2.1.0", "4.2.1", null);
        meta("ob", "early", "proxy_bound", VersionTarget.OBPROXY, "9.0", null, null);
        meta("ob", "early", "ls_bound", VersionTarget.LOG_SERVICE, "2.0", null, null);
        meta("bounded", "only", "from_5", VersionTarget.OBCLUSTER, "5.0", null, null);
        meta("proxy", "p", "p_open", VersionTarget.OBPROXY, null, null, null);

        Long clusterId = obCluster("4.2.1.0");
        assertThat(classes(MetricScope.CLUSTER, VersionTarget.OBCLUSTER, clusterId, false))
                .isEqualTo("ob{early[from_4, exact, proxy_bound, ls_bound] late[open]}");

        ObproxyClusterEntity proxyCluster = new ObproxyClusterEntity();
        proxyCluster.setMinVersion("3.0");
        Long proxyClusterId = obproxyClusterRepository.save(proxyCluster).getId();
        // Proxy version 3.0 is below the 9.0 minimum of proxy_bound, so only that meta drops;
        // metas for other targets stay, until_3 and from_5 included.
        assertThat(classes(MetricScope.CLUSTER, VersionTarget.OBPROXY, proxyClusterId, false))
                .isEqualTo("ob{early[from_4, until_3, exact, ls_bound] late[open]} bounded{only[from_5]}");

        LogServiceClusterEntity logServiceCluster = new LogServiceClusterEntity();
        logServiceCluster.setVersion("1.0");
        Long logServiceId = logServiceClusterRepository.save(logServiceCluster).getId();
        // Log service version 1.0 is below the 2.0 minimum of ls_bound, so only ls_bound drops.
        assertThat(classes(MetricScope.CLUSTER, VersionTarget.LOG_SERVICE, logServiceId, false))
                .isEqualTo("ob{early[from_4, until_3, exact, proxy_bound] late[open]} bounded{only[from_5]}");

        // without a target only metas with no bounds stay; queryAll skips the check
        assertThat(classes(MetricScope.CLUSTER, null, null, false)).isEqualTo("ob{late[open]}");
        // With no target, only the unbounded meta open is kept, and with it only class ob and
        // group late.
        assertThat(classes(MetricScope.CLUSTER, null, null, true)).isEqualTo(
                "ob{early[from_4, until_3, exact, proxy_bound, ls_bound] late[open]} bounded{only[from_5]}");
        // a page smaller than the classes still counts them all
        assertThat(metricMetaService.listMetricClasses(MetricScope.CLUSTER, MetricType.NORMAL, PageRequest.of(0, 1),
                MetricMetaCondition.builder().queryAll(true).build()).getTotalElements()).isEqualTo(2);
        // a proxy scope is stored as ODP
        assertThat(classes(MetricScope.OBPROXY, null, null, false)).isEqualTo("proxy{p[p_open]}");

        // Ids past the saved ones have no cluster row, so looking up the target version fails.
        assertThatThrownBy(() -> classes(MetricScope.CLUSTER, VersionTarget.OBCLUSTER, clusterId + 100, false))
                .isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> classes(MetricScope.CLUSTER, VersionTarget.OBPROXY, proxyClusterId + 100, false))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void alarmMetricsMatchAppTypeAndScopeOnLabels() {
        // No class or group rows are saved for these metas; the alarm listing works from meta rows
        // and their labels alone.
        meta("alarm", "alarm", "m_cluster", null, null, null, "ob_cluster_name,ob_cluster_id");
        meta("alarm", "alarm", "m_ob_host", null, null, null, "ob_cluster_name,ob_cluster_id,svr_ip");
        meta("alarm", "alarm", "m_tenant", null, null, null, "ob_cluster_name,ob_cluster_id,tenant_name,ob_tenant_id");
        meta("alarm", "alarm", "m_proxy", null, null, null, "obproxy_cluster,obproxy_cluster_id");
        meta("alarm", "alarm", "m_proxy_host", null, null, null, "obproxy_cluster,obproxy_cluster_id,svr_ip");
        meta("alarm", "alarm", "m_host", null, null, null, "svr_ip");
        meta("alarm", "alarm", "m_ls", null, null, null, "logservice_cluster,logservice_cluster_id");
        meta("alarm", "alarm", "m_ls_host", null, null, null, "logservice_cluster,logservice_cluster_id,svr_ip");
        // With null labels this meta is saved with alarm disabled and shows up in no listing.
        meta("alarm", "alarm", "m_disabled", null, null, null, null);

        // The cluster scope takes every meta with the OB cluster labels, whether or not it also
        // carries host or tenant labels.
        assertThat(alarmKeys("OCEANBASE", "CLUSTER")).containsExactlyInAnyOrder("m_cluster", "m_ob_host", "m_tenant");
        assertThat(alarmKeys("OCEANBASE", "TENANT")).containsExactly("m_tenant");
        // The host scope needs svr_ip next to the cluster labels; m_host has svr_ip alone and
        // falls under app type OCP instead.
        assertThat(alarmKeys("OCEANBASE", "HOST")).containsExactly("m_ob_host");
        assertThat(alarmKeys("OBPROXY", "CLUSTER")).containsExactlyInAnyOrder("m_proxy", "m_proxy_host");
        assertThat(alarmKeys("OBPROXY", "HOST")).containsExactly("m_proxy_host");
        // a plain host metric carries svr_ip and no label of a cluster, proxy, tenant or log service
        assertThat(alarmKeys("OCP", "HOST")).containsExactly("m_host");
        assertThat(alarmKeys("LOG_SERVICE", "CLUSTER")).containsExactlyInAnyOrder("m_ls", "m_ls_host");
        assertThat(alarmKeys("LOG_SERVICE", "HOST")).containsExactly("m_ls_host");
        // No meta carries a tenant label next to the proxy labels, so the list is empty.
        assertThat(alarmKeys("OBPROXY", "TENANT")).isEmpty();
        // An app type or scope outside the known set is refused, with a message naming the bad
        // parameter.
        assertThatThrownBy(() -> alarmKeys("MYSQL", "CLUSTER")).hasMessageContaining("appType");
        assertThatThrownBy(() -> alarmKeys("OCEANBASE", "REGION")).hasMessageContaining("scope");
    }

    private java.util.List<String> alarmKeys(String appType, String scope) {
        return metricMetaServiceImpl.listMetricMetasForAlarm(appType, scope, PAGE).map(MetricMeta::getKey).getContent();
    }

    @Test
    void realtimeMetasByScopesHiddenOutsideTheClusterVersion() {
        // cpu has no minimum version; the others start at 4.0, 1.0 and 9.0.
        realtime("cpu", RealtimeMonitorMetricScope.CLUSTER, null);
        realtime("qps", RealtimeMonitorMetricScope.TENANT, "4.0");
        realtime("old", RealtimeMonitorMetricScope.OBSERVER, "1.0");
        realtime("very_new", RealtimeMonitorMetricScope.OBSERVER, "9.0");
        Long clusterId = obCluster("4.2.1.0");

        assertThat(realtimeMetrics(null, null)).containsExactlyInAnyOrder("cpu", "qps", "old", "very_new");
        // Scopes come as one comma-separated string; leaving out CLUSTER drops cpu.
        assertThat(realtimeMetrics("TENANT,OBSERVER", null)).containsExactlyInAnyOrder("qps", "old", "very_new");
        assertThat(realtimeMetrics("TENANT,OBSERVER", clusterId)).containsExactlyInAnyOrder("qps", "old");
        // Null scopes mean every scope, so cpu, which has no minimum, joins qps and old.
        assertThat(realtimeMetrics(null, clusterId)).containsExactlyInAnyOrder("cpu", "qps", "old");
        // a page smaller than the rows still counts them all
        assertThat(metricMetaService.listMetricMetasForRealtimeMonitor(null, null, PageRequest.of(0, 2))
                .getTotalElements()).isEqualTo(4);
        // An id with no cluster row raises NotFoundException instead of skipping the version
        // check.
        assertThatThrownBy(() -> realtimeMetrics(null, clusterId + 100)).isInstanceOf(NotFoundException.class);
    }

    private void realtime(String metric, RealtimeMonitorMetricScope scope, String minVersion) {
        RealtimeMonitorMetricMetaEntity entity = new RealtimeMonitorMetricMetaEntity();
        entity.setMetric(metric);
        entity.setScope(scope);
        entity.setMinVersion(minVersion);
        realtimeRepository.save(entity);
    }

    private java.util.List<String> realtimeMetrics(String scopes, Long clusterId) {
        Page<RealtimeMonitorMeta> page = metricMetaService.listMetricMetasForRealtimeMonitor(scopes, clusterId, PAGE);
        return page.map(RealtimeMonitorMeta::getMetric).getContent();
    }

    @Test
    void deletingAnAlarmMetricKeepsTheOtherMetasOfItsKey() {
        // Two metas share key m_host, one in class alarm and one in class ob.
        Long alarmId = meta("alarm", "alarm", "m_host", null, null, null, "svr_ip").getId();
        meta("ob", "alarm", "m_host", null, null, null, "svr_ip");

        // Only the meta of class alarm is deleted, so the count is 1 and the repository still
        // finds the other row for the key.
        assertThat(metricMetaService.deleteAlarmMetricByKey("m_host")).isEqualTo(1);
        assertThat(metricMetaServiceImpl.getAlarmMetricMeta(alarmId)).isNull();
        assertThat(metricMetaRepository.findByKey("m_host")).hasSize(1);
    }
}
