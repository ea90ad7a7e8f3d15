/*
 * Runs the realtime metric service against a fixture loaded once into the monitor database. The
 * fixture holds a cluster with zones, servers, hosts, tenants, units and a proxy, rt_cpu_raw
 * points tagged per server and tenant, and alarms of several scopes and levels. With a per-class
 * lifecycle one instance keeps the fixture ids in fields for every test, and @BeforeAll can use
 * the injected beans. Each test signs in first and out afterwards. The tests cover the
 * per-resource queries with their filters and paging, what unreadable resources and switched-off
 * properties yield, the combined overview with its server limit, and the alarm counts.
 */
package com.veldevel.ocp.monitor.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.monitor.RealtimeMetricService;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;
import com.veldevel.ocp.monitor.model.realtime.RealtimeAlarms;
import com.veldevel.ocp.monitor.model.realtime.RelateUnit;
import com.veldevel.ocp.monitor.query.util.RealtimeResourceProvider;
import com.veldevel.ocp.monitor.storage.MetricDataDao;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Cluster rc1: servers .1 (z1, RUNNING, host ONLINE) and .2 (z2, host OFFLINE); tenants t1 (NORMAL)
 * and t2; units 11 (t1 on .1), 12 (t1, .2), 13 (t2, .1); proxy p1 with server .3. rt_cpu sums
 * rt_cpu_raw: 10 (t1 on .1), 20 (t1 on .2), 5 (t2 on .1), 3 (proxy server).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RealtimeMetricServiceImplTest {

    @Autowired
    private RealtimeMetricService service;
    @Autowired
    private RealtimeResourceProvider provider;
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    @Qualifier("secondMetricDataDao")
    private MetricDataDao secondDao;
    @Autowired
    private LocalServer localServer;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbc;

    /**
     * Page 0 of size 10 is large enough to hold every fixture row of any one kind.
     */
    private final Pageable all = PageRequest.of(0, 10);
    /**
     * Ids of the cluster, the proxy cluster, tenant t1 and zone z1, set once in resources() and
     * read by every test.
     */
    private long c;
    private long p;
    private long t1;
    private long z1;

    /** Once for the class: the caches keep look-ups by the cluster's name for a minute. */
    @BeforeAll
    void resources() {
        for (String table : new String[] {"ob_zone", "ob_server", "ob_tenant", "obproxy_server", "obproxy_cluster",
                "compute_host", "ocp_alarm", "metric_series", "metric_data_second", "distributed_server",
                "realtime_monitor_metric_meta"}) {
            jdbc.update("DELETE FROM " + table);
        }
        localServer.beat();
        c = insert("ob_cluster", "name, ob_cluster_id, ob_version, status", "rc1", 7001, "4.2.0", "RUNNING");
        z1 = insert("ob_zone", "cluster_id, name", c, "z1");
        insert("ob_zone", "cluster_id, name", c, "z2");
        long h1 = insert("compute_host", "inner_ip_address, status", "10.7.0.1", "ONLINE");
        long h2 = insert("compute_host", "inner_ip_address, status", "10.7.0.2", "OFFLINE");
        long h3 = insert("compute_host", "inner_ip_address, status", "10.7.0.3", "ONLINE");
        // The .2 server gets no status column here, and the later RUNNING filter keeps only .1.
        insert("ob_server", "cluster_id, zone_name, ip, port, status, host_id", c, "z1", "10.7.0.1", 2881, "RUNNING", h1);
        insert("ob_server", "cluster_id, zone_name, ip, port, host_id", c, "z2", "10.7.0.2", 2881, h2);
        t1 = insert("ob_tenant", "cluster_id, ob_tenant_id, name, status", c, 1001, "t1", "NORMAL");
        insert("ob_tenant", "cluster_id, ob_tenant_id, name", c, 1002, "t2");
        p = insert("obproxy_cluster", "name, connectable_obcluster_name", "p1", "rc1");
        insert("obproxy_server", "cluster_id, ip, status, host_id", p, "10.7.0.3", "RUNNING", h3);
        userObOperatorFactory.createObOperator(c);
        // The ob_unit and ob_unit_config rows are inserted without a column list, so the values
        // follow the tables' column order.
        jdbc.update("DELETE FROM ob_unit");
        jdbc.update("DELETE FROM ob_unit_config");
        jdbc.update("INSERT INTO ob_unit_config VALUES (1, 'u1', 2.0, 1073741824)");
        jdbc.update("INSERT INTO ob_unit VALUES (11, 1001, 't1', '10.7.0.1', 1, 'ACTIVE'),"
                + " (12, 1001, 't1', '10.7.0.2', 1, 'ACTIVE'), (13, 1002, 't2', '10.7.0.1', 1, 'ACTIVE')");
        jdbc.update("DELETE FROM monitor_metric_item WHERE metric = 'rt_cpu'");
        // The fixture points sum to 35 for the cluster (10 + 20 + 5), 15 for z1, server .1 or host
        // .1 (10 + 5), 20 for z2, 30 for t1 (10 + 20) and 3 for the proxy.
        jdbc.update("INSERT INTO monitor_metric_item (metric, expr, type) VALUES"
                + " ('rt_cpu', 'sum(rt_cpu_raw{@LABELS}) by (@GBLABELS)', 'CUSTOM')");
        String cluster = "ob_cluster_name=rc1,ob_cluster_id=7001,";
        write(cluster + "obzone=z1,svr_ip=10.7.0.1,tenant_name=t1", 10);
        write(cluster + "obzone=z2,svr_ip=10.7.0.2,tenant_name=t1", 20);
        write(cluster + "obzone=z1,svr_ip=10.7.0.1,tenant_name=t2", 5);
        // The proxy point carries cluster and obproxy_cluster_id instead of the ob_ cluster
        // labels, and the cluster total of 35 leaves its 3 out.
        write("cluster=rc1,obproxy_cluster_id=" + p + ",svr_ip=10.7.0.3", 3);
        String ob = "ob=rc1;obId=7001";
        alarm("OCEANBASE", "CLUSTER", ob, 1, "obregion", "rc1", "rt_cpu", true);
        alarm("OCEANBASE", "CLUSTER", ob, 2, "obregion", "rc1", "other", true);
        // There are three host alarms on .1 and two of them are active; the inactive one is never
        // counted, so the server shows a count of 2.
        for (boolean active : new boolean[] {true, true, false}) {
            alarm("OCEANBASE", "HOST", ob + ";ip=10.7.0.1", 1, "svr_ip", "10.7.0.1", "rt_cpu", active);
        }
        alarm("OCEANBASE", "TENANT", ob + ";tenant=t1", 3, "tenant_name", "t1", "rt_cpu", true);
        alarm("OBPROXY", "CLUSTER", "odp=p1", 2, "obproxy_cluster_id", "" + p, "rt_cpu", true);
        alarm("OBPROXY", "HOST", "odp=p1;ip=10.7.0.3", 1, "svr_ip", "10.7.0.3", "rt_cpu", true);
        alarm("OCP", "HOST", "ip=10.7.0.1", 2, "svr_ip", "10.7.0.1", "rt_cpu", true);
        // Without a metrics label, this alarm's related metric list comes out empty.
        alarm("OCP", "HOST", "ip=10.7.0.3", 3, "svr_ip", "10.7.0.3", null, true);
    }

    @BeforeEach
    void signIn() {
        // The principal is 7, with no credentials or authorities; it is cleared after each test so
        // it does not reach other tests on the thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(7L, null, List.of()));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    private long insert(String table, String columns, Object... values) {
        // There is one placeholder per value, so four values give VALUES (?, ?, ?, ?). At least
        // one value is required, as repeat rejects a negative count.
        jdbc.update("INSERT INTO " + table + " (" + columns + ") VALUES (?" + ", ?".repeat(values.length - 1) + ")", values);
        return jdbc.queryForObject("SELECT MAX(id) FROM " + table, Long.class);
    }

    /** One point of rt_cpu_raw 100 seconds ago; labels as k=v,k=v. */
    private void write(String labels, double value) {
        Map<String, String> map = new TreeMap<>();
        for (String kv : labels.split(",")) {
            // Each pair needs an =, and a value holding a second = keeps only the part before it;
            // the TreeMap sorts the keys before they become JSON.
            map.put(kv.split("=")[0], kv.split("=")[1]);
        }
        jdbc.update("INSERT INTO metric_series (metric, labels) VALUES ('rt_cpu_raw', ?)", JsonUtils.toJsonString(map));
        long id = jdbc.queryForObject("SELECT MAX(series_id) FROM metric_series", Long.class);
        secondDao.write(List.of(new MetricDataEntity(id, System.currentTimeMillis() / 1000 - 100, value)));
    }

    /** An alarm labelled key=value and metrics=metric (none when null). */
    private void alarm(String app, String scope, String target, int level, String key, String value, String metric,
            boolean active) {
        String metrics = metric == null ? "" : ",\"metrics\":\"" + metric + "\"";
        insert("ocp_alarm", "app_type, scope, target, level, labels, active", app, scope, target, level,
                "{\"" + key + "\":\"" + value + "\"" + metrics + "}", active);
    }

    private static Map<String, Double> cpu(double value) {
        return Map.of("rt_cpu", value);
    }

    /** Level, count and related metrics of each. */
    private static void alarms(List<RealtimeAlarms> alarms, Tuple... expected) {
        // Order is ignored but counts must match, each tuple standing for one alarm group.
        assertThat(alarms).extracting(RealtimeAlarms::getAlarmLevel, RealtimeAlarms::getAlarmCount,
                RealtimeAlarms::getRelatedMetrics).containsExactlyInAnyOrder(expected);
    }

    @Test
    void eachQueryFiltersPagesAndJoinsMetricsAndAlarms() {
        // rt_none has no item and is absent from the map; the space after the comma is tolerated.
        var cluster = service.queryObClusterMetrics(c, "rt_cpu, rt_none");
        assertThat(cluster.getMetrics()).isEqualTo(cpu(35.0));
        // The level-2 alarm names only other, which was not asked for, so its related list is
        // empty.
        alarms(cluster.getAlarms(), tuple(1, 1, List.of("rt_cpu")), tuple(2, 1, List.of()));

        // Page 1 of size 1 is the second zone, z2, while the total still counts both zones.
        var zones = service.queryObZoneMetrics(c, null, "rt_cpu", PageRequest.of(1, 1));
        assertThat(zones.getTotalElements()).isEqualTo(2);
        assertThat(zones.getContent()).extracting("name", "metrics").containsExactly(tuple("z2", cpu(20.0)));
        assertThat(service.queryObZoneMetrics(c, List.of(z1), "rt_cpu", all).getContent())
                .extracting("name", "metrics").containsExactly(tuple("z1", cpu(15.0)));

        var servers = service.queryObServerMetrics(c, "rt_cpu", null, Arrays.asList(ObServerStatus.RUNNING), null, all);
        assertThat(servers.getContent()).extracting("ip", "metrics").containsExactly(tuple("10.7.0.1", cpu(15.0)));
        var server = servers.getContent().get(0);
        // Only the OCEANBASE host alarms on .1 count here; the OCP level-2 alarm on the same IP
        // appears in the host query instead.
        alarms(server.getAlarms(), tuple(1, 2, List.of("rt_cpu")));
        // Units 11 and 13 sit on .1, and unit 12 is on .2.
        assertThat(server.getRelateUnits()).extracting(RelateUnit::getUnitId).containsExactly(11L, 13L);
        // Server .2 has no alarm, so its alarms are null rather than an empty list.
        assertThat(service.queryObServerMetrics(c, "rt_cpu", null, null, List.of("z2"), all).getContent())
                .extracting("ip", "alarms").containsExactly(tuple("10.7.0.2", null));

        var proxies = service.queryObProxyClusterMetrics(c, "rt_cpu", List.of(ObproxyClusterStatus.RUNNING), all);
        assertThat(proxies.getContent()).extracting("name", "metrics").containsExactly(tuple("p1", cpu(3.0)));
        alarms(proxies.getContent().get(0).getAlarms(), tuple(2, 1, List.of("rt_cpu")));
        var proxyServer = service.queryObProxyServerMetrics(c, "rt_cpu", p, null, null, all).getContent().get(0);
        assertThat(proxyServer.getMetrics()).isEqualTo(cpu(3.0));
        alarms(proxyServer.getAlarms(), tuple(1, 1, List.of("rt_cpu")));

        // t2 was inserted without a status and the NORMAL filter drops it, leaving t1 with 10 + 20
        // = 30.
        var tenants = service.queryObTenantMetrics(c, "rt_cpu", null, Arrays.asList(TenantStatus.NORMAL), all);
        assertThat(tenants.getContent()).extracting("name", "metrics").containsExactly(tuple("t1", cpu(30.0)));
        alarms(tenants.getContent().get(0).getAlarms(), tuple(3, 1, List.of("rt_cpu")));

        // t1 has units 11 and 12, so the total is 2, and a page of one holds unit 11 with its 10.
        var units = service.queryUnitMetrics(c, t1, null, "rt_cpu", PageRequest.of(0, 1));
        assertThat(units.getTotalElements()).isEqualTo(2);
        assertThat(units.getContent()).extracting("id", "metrics", "relateTenant.tenantId")
                .containsExactly(tuple(11L, cpu(10.0), t1));

        // Host .2 is OFFLINE and .3 serves the proxy, so only .1 remains; its one alarm is the OCP
        // level-2 one.
        var hosts = service.queryHostMetrics(c, "rt_cpu", HostServiceType.OB_CLUSTER, null, null,
                List.of(HostStatus.ONLINE), all).getContent();
        assertThat(hosts).extracting("ip", "zoneName", "metrics").containsExactly(tuple("10.7.0.1", "z1", cpu(15.0)));
        alarms(hosts.get(0).getAlarms(), tuple(2, 1, List.of("rt_cpu")));
        var proxyHosts = service.queryHostMetrics(c, "rt_cpu", HostServiceType.OB_PROXY, null, null, null, all).getContent();
        assertThat(proxyHosts).extracting("ip", "obproxyClusterName", "metrics")
                .containsExactly(tuple("10.7.0.3", "p1", cpu(3.0)));
        // The level-3 OCP alarm on .3 has no metrics label, hence the empty related list.
        alarms(proxyHosts.get(0).getAlarms(), tuple(3, 1, List.of()));

        // An empty metric list is refused.
        assertThatThrownBy(() -> service.queryObTenantMetrics(c, "", null, null, all))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void unreadableResourcesLeftOutAndSwitchesOffGiveNoMetricsOrAlarms() {
        // The spy keeps the real facade but reports no readable clusters, tenants, proxy clusters
        // or hosts. It is swapped into the provider's field and put back in the finally block, so
        // later tests see the real facade.
        ObAuthorizedFacade nothingReadable = spy(obAuthorizedFacade);
        doReturn(List.of()).when(nothingReadable).readableClusterIds();
        doReturn(List.of()).when(nothingReadable).readableTenantIds();
        doReturn(List.of()).when(nothingReadable).readableObproxyClusterIds();
        doReturn(List.of()).when(nothingReadable).readableHosts();
        ReflectionTestUtils.setField(provider, "obAuthorizedFacade", nothingReadable);
        try {
            // An unreadable cluster comes back as an object without an id, and each list comes
            // back empty.
            assertThat(service.queryObClusterMetrics(c, "rt_cpu").getId()).isNull();
            assertThat(service.queryObServerMetrics(c, "rt_cpu", null, null, null, all).getTotalElements()).isZero();
            assertThat(service.queryObTenantMetrics(c, "rt_cpu", null, null, all).getTotalElements()).isZero();
            assertThat(service.queryObProxyClusterMetrics(c, "rt_cpu", null, all).getTotalElements()).isZero();
            assertThat(service.queryHostMetrics(c, "rt_cpu", HostServiceType.OB_PROXY, null, null, null, all)
                    .getTotalElements()).isZero();
        } finally {
            ReflectionTestUtils.setField(provider, "obAuthorizedFacade", obAuthorizedFacade);
        }

        for (String off : new String[] {"enabled", "cluster.enabled"}) {
            // Added first, this source outranks the application's own settings. Each pass turns
            // off one switch together with alarms, and the finally block removes the source again.
            environment.getPropertySources().addFirst(new MapPropertySource("off",
                    Map.of("ocp.monitor.realtime." + off, "false", "ocp.monitor.realtime.alarm.enabled", "false")));
            try {
                // The server is still listed; only its metrics and alarms are null.
                assertThat(service.queryObServerMetrics(c, "rt_cpu", null, null, List.of("z1"), all).getContent())
                        .extracting("ip", "metrics", "alarms").containsExactly(tuple("10.7.0.1", null, null));
            } finally {
                environment.getPropertySources().remove("off");
            }
        }
    }

    @Test
    void overviewHasEveryPartAndIsRefusedAt30Servers() {
        for (String scope : new String[] {"CLUSTER", "ZONE", "OBSERVER", "OBPROXYCLUSTER", "OBPROXYSERVER", "TENANT",
                "UNIT", "HOST"}) {
            // One meta row per scope puts rt_cpu in every part of the overview, and these rows
            // stay for the rest of the class.
            insert("realtime_monitor_metric_meta", "metric, scope", "rt_cpu", scope);
        }
        var overview = service.queryMetricOverviews(c);
        assertThat(overview.getObClusterMetrics().getMetrics()).isEqualTo(cpu(35.0));
        assertThat(overview.getObZoneMetricsList()).extracting("name").containsExactly("z1", "z2");
        // Unlike the RUNNING-filtered query, the overview lists both servers: 15 for .1 and 20 for
        // .2.
        assertThat(overview.getObServerMetricsList()).extracting("metrics")
                .containsExactly(cpu(15.0), cpu(20.0));
        assertThat(overview.getObProxyClusterMetricsList()).extracting("name").containsExactly("p1");
        assertThat(overview.getObProxyServerMetricsMap().get(p)).extracting("ip").containsExactly("10.7.0.3");
        assertThat(overview.getObTenantMetricsList()).extracting("name").containsExactly("t1", "t2");
        assertThat(overview.getUnitMetricsMap().get(t1)).extracting("id", "metrics")
                .containsExactly(tuple(11L, cpu(10.0)), tuple(12L, cpu(20.0)));
        // Only the two hosts of OB servers appear; proxy host .3 does not.
        assertThat(overview.getHostMetricsList()).extracting("ip").containsExactly("10.7.0.1", "10.7.0.2");
        // a tenant whose units fail to list is left out, and the others stay
        jdbc.update("UPDATE ob_unit SET unit_config_id = 9 WHERE unit_id = 13");
        try {
            assertThat(service.queryMetricOverviews(c).getUnitMetricsMap()).containsOnlyKeys(t1);
        } finally {
            jdbc.update("UPDATE ob_unit SET unit_config_id = 1 WHERE unit_id = 13");
        }

        // 28 more servers from a 28-row sequence table join the 2 of the fixture, making 30 in
        // all, which the overview refuses.
        jdbc.update("INSERT INTO ob_server (cluster_id, zone_name, ip, port) SELECT ?, 'z1', CONCAT('10.8.0.', seq), 2881"
                + " FROM seq_1_to_28", c);
        try {
            assertThatThrownBy(() -> service.queryMetricOverviews(c)).isInstanceOf(IllegalArgumentException.class)
                    .hasMessageContaining("limit of 30");
        } finally {
            jdbc.update("DELETE FROM ob_server WHERE ip LIKE '10.8.0.%'");
        }
    }

    @Test
    void alarmOverviewCountsEachKind() {
        // Overview groups carry no related metrics, hence the null in each tuple.
        var overview = service.queryAlarmOverviews(c);
        alarms(overview.getObClusterAlarms(), tuple(1, 1, null), tuple(2, 1, null));
        alarms(overview.getObServerAlarms(), tuple(1, 2, null));
        alarms(overview.getObTenantAlarms(), tuple(3, 1, null));
        // The OCP host alarms split by what runs on each host: level 2 on .1, an OB server, and
        // level 3 on .3, a proxy server. The host list holds both.
        alarms(overview.getObserverHostAlarms(), tuple(2, 1, null));
        alarms(overview.getObproxyServerHostAlarms(), tuple(3, 1, null));
        alarms(overview.getHostAlarms(), tuple(2, 1, null), tuple(3, 1, null));
        alarms(overview.getObProxyClusterAlarms(), tuple(2, 1, null));
        assertThat(overview.getObProxyServerAlarmsMap()).containsOnlyKeys(p);
        alarms(overview.getObProxyServerAlarmsMap().get(p), tuple(1, 1, null));
        // Only active alarms count: 2 cluster, 2 of the 3 host alarms on .1, 1 tenant, 1 proxy
        // cluster, 1 proxy host and 2 OCP host alarms make 9.
        assertThat(overview.getTotalAlarmCount()).isEqualTo(9);
    }
}
