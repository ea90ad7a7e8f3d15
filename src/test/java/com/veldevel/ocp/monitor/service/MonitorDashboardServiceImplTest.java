package com.veldevel.ocp.monitor.service;

import static com.veldevel.ocp.core.metadb.repo.monitor.MetricScope.CLUSTER;
import static com.veldevel.ocp.core.metadb.repo.monitor.MetricScope.HOST;
import static com.veldevel.ocp.core.metadb.repo.monitor.MetricScope.TENANT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.monitor.MonitorDashboardService;
import com.veldevel.ocp.monitor.impl.MetricCatalogueTestBase;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.model.dashboard.MonitorTarget;
import com.veldevel.ocp.monitor.model.dashboard.Panel;
import com.veldevel.ocp.monitor.model.dashboard.PanelType;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Tests the dashboard service as a signed-in user, whose id is set as the principal in
 * SecurityContextHolder and cleared after each test. signInWithResources seeds one cluster, tenant
 * and host and keeps their generated ids in fields, which target uses to build readable targets.
 * Dashboards are per user: uid and title must not repeat for that user, and each dashboard holds a
 * 1-based order. Create appends at the end, delete moves later ones up, and move shifts the ones
 * in between. Other tests cover partial update, listing metric metas by scope, export as Grafana
 * and as stored JSON, and import of the stored form.
 */
class MonitorDashboardServiceImplTest extends MetricCatalogueTestBase {

    @Autowired
    private MonitorDashboardService dashboardService;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Row ids generated by the seed inserts, read back with MAX(id) right after each insert.
     */
    private Long clusterId;
    private Long tenantId;
    private Long hostId;

    /**
     * Cluster c1 (own id 100) with tenant t1, and host 10.0.0.1; user 7 signed in.
     */
    @BeforeEach
    void signInWithResources() {
        // ob_cluster is not emptied, so MAX(id) after the insert is used to find the new cluster
        // row.
        for (String table : new String[] {"monitor_dashboard", "monitor_metric_item", "ob_tenant", "compute_host"}) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        // 100 is the cluster's own id, kept apart from the generated row id.
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id) VALUES ('c1', 100)");
        clusterId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM ob_cluster", Long.class);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name) VALUES (?, 1001, 't1')", clusterId);
        tenantId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM ob_tenant", Long.class);
        jdbcTemplate.update("INSERT INTO compute_host (inner_ip_address, status) VALUES ('10.0.0.1', 'ONLINE')");
        hostId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM compute_host", Long.class);
        signIn(7);
    }

    @AfterEach
    void signOut() {
        // Clearing keeps the user of one test from carrying over to the next test on the same
        // thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * The principal is the user id as a Long, with no credentials and no authorities.
     */
    private static void signIn(long userId) {
        SecurityContextHolder.getContext()
                .setAuthentication(new UsernamePasswordAuthenticationToken(userId, null, List.of()));
    }

    /**
     * A target of the type named by name: the cluster, tenant or host IP; c1, t1 and 10.0.0.1 are readable.
     */
    private MonitorTarget target(MetricScope type, String name) {
        // Every field is filled whatever the type, so two targets built with the same type and
        // name compare equal.
        MonitorTarget target = new MonitorTarget();
        target.setObjectType(type);
        target.setClusterId(clusterId);
        target.setClusterName(type == CLUSTER ? name : "c1");
        target.setObClusterId(100L);
        target.setTenantId(tenantId);
        target.setTenantName(name);
        target.setHostId(hostId);
        target.setSvrIp(name);
        return target;
    }

    /**
     * Builds one AREA panel, 12 by 8 at the origin, with metric m1 and the given targets, under
     * the uid plus "-p". A fresh call gives an equal param, which tests use as the expected stored
     * form.
     */
    private static MonitorDashboardParam param(String uid, String title, MonitorTarget... targets) {
        Panel.Grid grid = new Panel.Grid();
        grid.setX(0);
        grid.setY(0);
        grid.setW(12);
        grid.setH(8);
        Panel panel = new Panel();
        panel.setUid(uid + "-p");
        panel.setTitle("panel");
        panel.setType(PanelType.AREA);
        panel.setGrid(grid);
        panel.setMetrics(List.of(DashboardMetricMeta.builder().metric("m1").build()));
        panel.setTargets(List.of(targets));
        MonitorDashboardParam param = new MonitorDashboardParam();
        param.setUid(uid);
        param.setTitle(title);
        param.setDescription("about " + title);
        param.setPanels(List.of(panel));
        return param;
    }

    private Long create(String uid, String title, MonitorTarget... targets) {
        return dashboardService.createMonitorDashboards(param(uid, title, targets)).getId();
    }

    /**
     * The signed-in user's dashboards as order and title, by order.
     */
    private List<String> placed() {
        // Each entry joins order and title, for example "2b" for dashboard b at position 2.
        return dashboardService.queryMonitorDashboards(PageRequest.of(0, 10, Sort.by("order")))
                .map(dashboard -> dashboard.getOrder() + dashboard.getTitle()).getContent();
    }

    private void metricItem(String metric, String type, String dimension, String expr) {
        jdbcTemplate.update("INSERT INTO monitor_metric_item (metric, type, dimension, expr) VALUES (?, ?, ?, ?)",
                metric, type, dimension, expr);
    }

    private void shownMeta(String key, String app, boolean shown) {
        // The metric class ob_c and group g must exist for the meta, so the test that calls this
        // first sets them up.
        MetricMetaEntity entity = meta("ob_c", "g", key, null, null, null, null);
        entity.setApp(app);
        entity.setDisplayByDefault(shown);
        metricMetaRepository.save(entity);
    }

    @Test
    void createRefusesRepeatsAndUnreadableTargetsAndPlacesLast() {
        // The first dashboard takes position 1 and the next is placed after it.
        create("u1", "a", target(CLUSTER, "c1"), target(TENANT, "t1"), target(HOST, "10.0.0.1"));
        create("u2", "b");
        assertThat(placed()).containsExactly("1a", "2b");

        // The uid is checked for repeats before the title.
        assertThatThrownBy(() -> create("u1", "c")).hasMessageContaining("METRIC_DASHBOARD_IS_REPEATED");
        assertThatThrownBy(() -> create("u3", "a")).hasMessageContaining("METRIC_DASHBOARD_NAME_IS_REPEATED");
        for (MonitorTarget unreadable : List.of(target(CLUSTER, "c2"), target(TENANT, "t2"),
                target(HOST, "10.0.0.2"))) {
            assertThatThrownBy(() -> create("u4", "d", unreadable)).isInstanceOf(IllegalArgumentException.class)
                    .hasMessageContaining("no authorize");
        }
        // The refused creates left no dashboard behind.
        assertThat(placed()).hasSize(2);

        // User 8 may reuse uid u1 and title a, and starts its own order at 1.
        signIn(8);
        create("u1", "a");
        assertThat(placed()).containsExactly("1a");
    }

    @Test
    void updateKeepsTheUidAndChangesOnlyGivenFields() {
        Long id = create("u1", "a", target(CLUSTER, "c1"));
        MonitorDashboardParam change = new MonitorDashboardParam();
        // Changing the uid of a dashboard is refused.
        change.setUid("u9");
        assertThatThrownBy(() -> dashboardService.updateMonitorDashboards(id, change))
                .isInstanceOf(IllegalArgumentException.class);

        change.setUid("u1");
        change.setDescription("new");
        // Only the description is set, so title and panels must stay as created.
        dashboardService.updateMonitorDashboards(id, change);
        MonitorDashboard updated = dashboardService.queryMonitorDashboard(id);
        assertThat(updated).extracting(MonitorDashboard::getUid, MonitorDashboard::getTitle,
                MonitorDashboard::getDescription).containsExactly("u1", "a", "new");
        assertThat(updated.getPanels()).isEqualTo(param("u1", "a", target(CLUSTER, "c1")).getPanels());
        // An id with no dashboard gives NotFoundException.
        assertThatThrownBy(() -> dashboardService.updateMonitorDashboards(id + 100, change))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void listAndGetOnlyTheUsersOwn() {
        Long id = create("u1", "a", target(HOST, "10.0.0.1"));
        create("u2", "b");
        signIn(8);
        Long others = create("u1", "x");
        signIn(7);

        // The list leaves panels null, while a single fetch below returns them.
        assertThat(dashboardService.queryMonitorDashboards(PageRequest.of(0, 10, Sort.by("order"))).getContent())
                .extracting(MonitorDashboard::getTitle, MonitorDashboard::getOrder, MonitorDashboard::getPanels)
                .containsExactly(tuple("a", 1, null), tuple("b", 2, null));
        MonitorDashboard one = dashboardService.queryMonitorDashboard(id);
        assertThat(one.getPanels().get(0).getTargets()).containsExactly(target(HOST, "10.0.0.1"));
        assertThat(one.getCreateTime()).isNotNull();
        // A dashboard of user 8 is not found for user 7.
        assertThatThrownBy(() -> dashboardService.queryMonitorDashboard(others)).isInstanceOf(NotFoundException.class);
    }

    @Test
    void deleteMovesLaterOnesUp() {
        Long a = create("u1", "a");
        create("u2", "b");
        create("u3", "c");
        // Deleting position 1 moves b and c up to 1 and 2. Deleting again gives NotFoundException.
        dashboardService.deleteMonitorDashboards(a);
        assertThat(placed()).containsExactly("1b", "2c");
        assertThatThrownBy(() -> dashboardService.deleteMonitorDashboards(a)).isInstanceOf(NotFoundException.class);
    }

    @Test
    void moveShiftsTheOthers() {
        Long a = create("u1", "a");
        create("u2", "b");
        create("u3", "c");
        Long d = create("u4", "d");
        // d moves from 4 to 1, so a, b and c each move down one.
        dashboardService.moveMonitorDashboards(d, 1);
        assertThat(placed()).containsExactly("1d", "2a", "3b", "4c");
        // d moves from 1 to 3, so a and b each move up one.
        dashboardService.moveMonitorDashboards(d, 3);
        assertThat(placed()).containsExactly("1a", "2b", "3d", "4c");
        // 99 is past the end, so a goes to the last position, 4, and the three after it move up.
        dashboardService.moveMonitorDashboards(a, 99);
        assertThat(placed()).containsExactly("1b", "2d", "3c", "4a");

        // a is already at 4, so the move is refused. Position 0 is out of range, and null throws
        // NullPointerException.
        assertThatThrownBy(() -> dashboardService.moveMonitorDashboards(a, 4))
                .hasMessage("The position did not change");
        assertThatThrownBy(() -> dashboardService.moveMonitorDashboards(a, 0))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> dashboardService.moveMonitorDashboards(a, null))
                .isInstanceOf(NullPointerException.class);
    }

    @Test
    void metricMetasShownForTheScopeThenItsCustomItems() {
        // Metas: ob_qps (app OB), host_cpu (app HOST) and any_app (no app) are shown, and
        // ob_hidden is hidden. Items: the CUSTOM ones are c_sessions and any_app for CLUSTER and
        // h_custom for HOST.
        metricClass("ob_c", CLUSTER);
        group("ob_c", "g", MonitorItemType.DEFAULT, 1, "g", null);
        shownMeta("ob_qps", "OB", true);
        shownMeta("host_cpu", "HOST", true);
        shownMeta("any_app", null, true);
        shownMeta("ob_hidden", "OB", false);
        metricItem("ob_qps", "DEFAULT", "CLUSTER", "x");
        metricItem("c_sessions", "CUSTOM", "CLUSTER", "y");
        metricItem("any_app", "CUSTOM", "CLUSTER", "z");
        metricItem("h_custom", "CUSTOM", "HOST", "w");

        // Shown OB and no-app metas come first, named by their metas. Then come CUSTOM CLUSTER
        // items not already listed, named by their metric. host_cpu, ob_hidden and h_custom are
        // left out, and any_app appears once.
        assertThat(dashboardService.listMetricMetas(CLUSTER, MetricType.NORMAL))
                .extracting(DashboardMetricMeta::getMetric, DashboardMetricMeta::getName,
                        DashboardMetricMeta::getDimension)
                .containsExactly(tuple("ob_qps", "ob_qps name", "CLUSTER"), tuple("any_app", "any_app name", "CLUSTER"),
                        tuple("c_sessions", "c_sessions", "CLUSTER"));
    }

    @Test
    void exportAsGrafanaAndAsStoredJson() throws Exception {
        // The expression holds the @LABELS, @INTERVAL and @GBLABELS placeholders, which the
        // Grafana export fills in.
        metricItem("m1", "CUSTOM", "CLUSTER", "sum(rate(x{@LABELS}[@INTERVAL])) by (@GBLABELS)");
        create("u1", "a", target(CLUSTER, "c1"), target(HOST, "10.0.0.1"));

        JsonNode panel = objectMapper.readTree(dashboardService.exportGrafanaDashboard("u1").getContentAsByteArray())
                .get("panels").get(0);
        // AREA becomes timeseries with fill opacity 30, and the grid width 12 is carried over.
        assertThat(panel.get("type").asText()).isEqualTo("timeseries");
        assertThat(panel.at("/gridPos/w").asInt()).isEqualTo(12);
        assertThat(panel.at("/fieldConfig/defaults/custom/fillOpacity").asInt()).isEqualTo(30);
        // Each target gives one query. The cluster target filters ob_cluster_name and
        // ob_cluster_id, and the host target filters svr_ip, each against a dashboard variable of
        // the same name. @INTERVAL becomes $__rate_interval, app is put first in the group-by, and
        // the legend is "m1 : " plus the variables joined by colons.
        assertThat(panel.get("targets")).extracting(t -> t.get("expr").asText(), t -> t.get("legendFormat").asText())
                .containsExactly(
                        tuple("sum(rate(x{ob_cluster_name=~\"$ob_cluster_name\",ob_cluster_id=~\"$ob_cluster_id\"}"
                                + "[$__rate_interval])) by (app,ob_cluster_name,ob_cluster_id)",
                                "m1 : $ob_cluster_name:$ob_cluster_id"),
                        tuple("sum(rate(x{svr_ip=~\"$svr_ip\"}[$__rate_interval])) by (app,svr_ip)", "m1 : $svr_ip"));

        MonitorDashboardParam stored = objectMapper.readValue(
                dashboardService.exportOcpDashboard("u1").getContentAsByteArray(), MonitorDashboardParam.class);
        // The stored export reads back equal to the param the dashboard was created from.
        assertThat(stored).isEqualTo(param("u1", "a", target(CLUSTER, "c1"), target(HOST, "10.0.0.1")));
        assertThatThrownBy(() -> dashboardService.exportGrafanaDashboard("u2")).isInstanceOf(NotFoundException.class);

        // a panel with metrics but no targets, and a dashboard without panels
        MonitorDashboardParam untargeted = param("u3", "c");
        // Null targets export as an empty targets array, and null panels as an empty panels array.
        untargeted.getPanels().get(0).setTargets(null);
        dashboardService.createMonitorDashboards(untargeted);
        assertThat(objectMapper.readTree(dashboardService.exportGrafanaDashboard("u3").getContentAsByteArray())
                .at("/panels/0/targets")).isEmpty();
        MonitorDashboardParam empty = param("u4", "d");
        empty.setPanels(null);
        dashboardService.createMonitorDashboards(empty);
        assertThat(objectMapper.readTree(dashboardService.exportGrafanaDashboard("u4").getContentAsByteArray())
                .get("panels")).isEmpty();
    }

    @Test
    void importAFileWithMoreThanOneUid() throws Exception {
        Long id = create("u1", "a");
        byte[] stored = dashboardService.exportOcpDashboard("u1").getContentAsByteArray();
        byte[] grafana = dashboardService.exportGrafanaDashboard("u1").getContentAsByteArray();
        // Deleting first frees the title a, since a repeated title is refused on create.
        dashboardService.deleteMonitorDashboards(id);

        Long imported = dashboardService.importDashboardJson(
                new MockMultipartFile("file", "a.json", "application/json", stored));
        MonitorDashboard dashboard = dashboardService.queryMonitorDashboard(imported);
        // The imported dashboard gets a new 6-character uid instead of u1, and keeps its title.
        assertThat(dashboard.getUid()).hasSize(6).isNotEqualTo("u1");
        assertThat(dashboard.getTitle()).isEqualTo("a");

        // A Grafana-format file and a stored-format file sent as text/plain are both refused.
        for (MockMultipartFile other : List.of(new MockMultipartFile("file", "g.json", "application/json", grafana),
                new MockMultipartFile("file", "a.txt", "text/plain", stored))) {
            assertThatThrownBy(() -> dashboardService.importDashboardJson(other))
                    .isInstanceOf(IllegalArgumentException.class);
        }
    }
}
