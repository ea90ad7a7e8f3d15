/*
 * Tests the collect item service against a host agent served from this test on a free port, using
 * the metadb rows that clean seeds before each test. The cases cover listing items by filters and
 * name, and creating custom SQL collect items. Creation is refused on bad SQL, on functions
 * outside the count,sum white list, when no server fits the version bounds, or when a trial run
 * fails. A successful create stores the item config under one key, creates items and details, and
 * pushes the whole config through a task. Deleting is refused while a custom metric item uses an
 * item, and otherwise removes the items and pushes what is left.
 */
package com.veldevel.ocp.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.monitor.MonitorCollectItemService;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.param.CollectConfig;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam.MetricInfo;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam.MonitorAgentParams;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;
import com.veldevel.ocp.stubs.HostAgentServer;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

/**
 * Runs against the stand-in host agent, started on a free port that the agent port setting names.
 */
@SpringBootTest(properties = "ocp.monitor.custom.collectItem.sql.function.whiteList=count,sum")
class MonitorCollectItemServiceImplTest {

    /**
     * All custom SQL configs are stored together, as one JSON list, in the host_agent_config row
     * with this key. The same key names the config on the agent.
     */
    private static final String KEY = "monagent.ob.basic.custom.sql";
    private static final String SERVER_CHECK =
            "(select 1 union select 2 from dual where ? <> '10.0.0.2' or ? <> '2882')";
    /**
     * Static because it is started from the static DynamicPropertySource method, before the Spring
     * context exists.
     */
    private static HostAgentServer agent;

    @Autowired
    private MonitorCollectItemService service;
    @Autowired
    private MonitorCollectItemRepository collectItemRepository;
    @Autowired
    private TaskInstanceRepository taskInstanceRepository;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbc;

    @DynamicPropertySource
    static void agentPort(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 makes the agent take a free port. The port setting is read from the running agent
        // when the context resolves it.
        agent = new HostAgentServer(0);
        registry.add("ocp.monitor.host-agent.port", agent::getPort);
    }

    @AfterAll
    static void stopAgent() {
        agent.stop();
    }

    @BeforeEach
    void clean() {
        // Every table the service touches is emptied, so each test starts from the same seed
        // below.
        for (String table : new String[] {"ob_cluster", "ob_zone", "ob_server", "compute_host", "monitor_collect_item",
                "monitor_collect_item_detail", "monitor_metric_item", "host_agent_config", "task_instance"}) {
            jdbc.update("DELETE FROM " + table);
        }
        // Only the running server of the running cluster inside the version bounds qualifies.
        jdbc.update("INSERT INTO ob_cluster (id, name, ob_version, status) VALUES (1, 'c1', '4.2.1.0', 'RUNNING'),"
                + " (2, 'c2', '4.2.1.0', NULL), (3, 'c3', '3.1.2', 'RUNNING')");
        jdbc.update("INSERT INTO ob_zone (cluster_id, name) VALUES (1, 'z1'), (2, 'z1'), (3, 'z1')");
        jdbc.update("INSERT INTO ob_server (cluster_id, zone_name, ip, port, status) VALUES (1, 'z1', '10.0.0.1', 2881,"
                + " NULL), (1, 'z1', '10.0.0.2', 2882, 'RUNNING'), (2, 'z1', '10.0.0.3', 2881, 'RUNNING'),"
                + " (3, 'z1', '10.0.0.4', 2881, 'RUNNING')");
        // Host 1 is online at loopback, where the agent listens. Host 2 is offline, and the create
        // test turns it online to make a push fail.
        jdbc.update("INSERT INTO compute_host (id, inner_ip_address, status) VALUES (1, '127.0.0.1', 'ONLINE'),"
                + " (2, '192.0.2.1', 'OFFLINE')");
    }

    /**
     * The description "kept" lets the create test check that an item that already exists keeps its
     * own description.
     */
    private static MonitorCollectItemEntity item(String name, CollectItemFeature feature,
            MonitorItemDimension dimension, CollectInterval interval, MonitorItemType type) {
        MonitorCollectItemEntity entity = new MonitorCollectItemEntity();
        entity.setName(name);
        entity.setFeature(feature);
        entity.setDimension(dimension);
        entity.setCollectInterval(interval);
        entity.setType(type);
        entity.setDescription("kept");
        return entity;
    }

    /**
     * The filter lambda fills a fresh param. Only the names on the first page of up to 10 are
     * returned.
     */
    private List<String> query(Consumer<QueryCollectItemsParam> filter) {
        QueryCollectItemsParam param = new QueryCollectItemsParam();
        filter.accept(param);
        return service.queryMonitorCollectItems(param, PageRequest.of(0, 10)).map(MonitorCollectItem::getName)
                .getContent();
    }

    /**
     * "disk" with metrics used and free (columns cnt and v), the server's IP and port as params.
     */
    private static CreateSqlCollectItemParam createParam(String sql, String minVersion, String maxVersion) {
        MetricInfo used = new MetricInfo();
        used.setField("cnt");
        used.setFeature(CollectItemFeature.GAUGE);
        used.setDescription("used");
        MetricInfo free = new MetricInfo();
        free.setField("v");
        free.setFeature(CollectItemFeature.COUNTER);
        CreateSqlCollectItemParam param = new CreateSqlCollectItemParam();
        param.setName("disk");
        param.setSql(sql);
        // Delete matches an item by both name and interval, so SECOND here must be repeated in the
        // delete params.
        param.setCollectInterval(CollectInterval.SECOND);
        param.setMetrics(Map.of("used", used, "free", free));
        param.setTags(Map.of("ob_tenant_id", "tenant", "svr_ip", "ip"));
        // The order of these params is the order of the ? placeholders: IP first, then port.
        param.setParams(List.of(MonitorAgentParams.OB_SVR_IP, MonitorAgentParams.OB_SVR_PORT));
        param.setMinObVersion(minVersion);
        param.setMaxObVersion(maxVersion);
        return param;
    }

    private static CreateSqlCollectItemParam validParam() {
        return createParam("select COUNT(*) as cnt, " + SERVER_CHECK + " as v from dual", "4.0", "4.3");
    }

    private String storedContent() {
        // queryForObject throws when no row exists for KEY, so callers expect a config to have
        // been saved.
        return jdbc.queryForObject("SELECT content FROM host_agent_config WHERE `key` = ?", String.class, KEY);
    }

    /**
     * Takes the task with the highest id and polls it every 100 ms, up to 100 times (about 10 s).
     * It returns as soon as the status is no longer RUNNING. orElseThrow fails at once if no task
     * exists at all.
     */
    private TaskInstance awaitLastTask() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TaskInstance task = taskInstanceRepository.findAll().stream()
                    .max(Comparator.comparing(TaskInstance::getId)).orElseThrow();
            if (task.getStatus() != TaskStatus.RUNNING) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task did not end");
    }

    private String agentContent() {
        // Fetches the content the agent now holds for KEY, to compare it with the stored row.
        return new RestTemplate().getForObject("http://127.0.0.1:" + agent.getPort() + "/api/v1/config?key=" + KEY,
                String.class);
    }

    @Test
    void queryByEachFilterByNamesAndDetails() {
        // The name a%_x holds a literal % and _. The name filters below show that these are
        // matched as plain characters, not as LIKE wildcards.
        collectItemRepository.saveAll(List.of(
                item("a%_x", CollectItemFeature.GAUGE, MonitorItemDimension.CLUSTER, CollectInterval.SECOND,
                        MonitorItemType.CUSTOM),
                item("ab_x", CollectItemFeature.COUNTER, MonitorItemDimension.TENANT, CollectInterval.MINUTE,
                        MonitorItemType.DEFAULT),
                item("abcx", CollectItemFeature.COUNTER, MonitorItemDimension.HOST, CollectInterval.SECOND,
                        MonitorItemType.DEFAULT)));
        // Only ab_x and abcx get details, so a%_x has none.
        jdbc.update("INSERT INTO monitor_collect_item_detail (name, min_ob_version, max_ob_version, collect_sql)"
                + " VALUES ('ab_x', '~', '4.0', 'select 1'), ('abcx', '~', '~', 'select 2')");

        assertThat(query(p -> { })).containsExactlyInAnyOrder("a%_x", "ab_x", "abcx");
        // "%_" finds only a%_x. Taken as a wildcard pattern, it would match every name.
        assertThat(query(p -> p.setName("%_"))).containsExactly("a%_x");
        // "b_" matches ab_x but not abcx, whose b is followed by c.
        assertThat(query(p -> p.setName("b_"))).containsExactly("ab_x");
        assertThat(query(p -> p.setFeatureList(List.of(CollectItemFeature.COUNTER))))
                .containsExactlyInAnyOrder("ab_x", "abcx");
        assertThat(query(p -> p.setDimensionList(List.of(MonitorItemDimension.TENANT, MonitorItemDimension.HOST))))
                .containsExactlyInAnyOrder("ab_x", "abcx");
        assertThat(query(p -> p.setCollectIntervalList(List.of(CollectInterval.MINUTE)))).containsExactly("ab_x");
        // Filters combine: a%_x is CUSTOM and ab_x has no c, so only abcx is left.
        assertThat(query(p -> {
            p.setTypeList(List.of(MonitorItemType.DEFAULT));
            p.setName("c");
        })).containsExactly("abcx");

        // Names with no item are skipped, and an empty name list gives an empty result.
        assertThat(service.queryMonitorCollectItems(List.of("ab_x", "none"))).extracting(MonitorCollectItem::getName)
                .containsExactly("ab_x");
        assertThat(service.queryMonitorCollectItems(List.of())).isEmpty();
        assertThat(service.queryMonitorCollectItemDetails("ab_x")).singleElement().satisfies(detail -> {
            assertThat(detail.getCollectSql()).isEqualTo("select 1");
            assertThat(detail.getMaxObVersion()).isEqualTo("4.0");
        });
    }

    @Test
    void createIsRejectedAndSavesNothing() throws Exception {
        String select = "select 1 as cnt, " + SERVER_CHECK + " as v from dual";
        // A statement that is not a select fails validation.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam("delete from ob_server", null, null)))
                .hasMessageContaining("validated expression is false");
        // md5 is not in the white list count,sum.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(
                "select md5(?) as cnt, ? as v from dual", null, null))).hasMessageContaining("white list");
        // Two params are declared but the SQL has one placeholder, so validation fails.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(
                "select 1 as cnt, ? as v from dual", null, null)))
                .hasMessageContaining("validated expression is false");
        // Both bounds are exclusive; the other running servers are in a cluster without status or of 3.1.2.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(select, "4.2.1.0", null)))
                .hasMessageContaining("available servers");
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(select, "3.1.2", "4.2.1.0")))
                .hasMessageContaining("available servers");
        // The trial run fails on 10.0.0.4:2881, the one server below 4.0, as the SQL checks for 10.0.0.2:2882,
        // and fails on a missing table.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(select, null, "4.0")))
                .hasMessageContaining("more than 1 row");
        // The placeholder count matches the two params here, so the call reaches the database and
        // fails there.
        assertThatThrownBy(() -> service.createMonitorCollectItems(createParam(
                "select cnt, v from no_such_table where ? = ?", null, null))).hasMessageContaining("bad SQL grammar");
        // None of the refused calls left an item or started a push task.
        assertThat(collectItemRepository.count()).isZero();
        assertThat(taskInstanceRepository.count()).isZero();

        service.createMonitorCollectItems(validParam());
        // A second create under the same name is refused, and the stored list still holds one
        // config.
        assertThatThrownBy(() -> service.createMonitorCollectItems(validParam())).hasMessageContaining("Config exists");
        assertThat(JsonUtils.fromJsonList(storedContent(), CollectConfig.class)).hasSize(1);
        // Waits until the push task started by the successful create has ended.
        awaitLastTask();
    }

    @Test
    void createSavesConfigItemsAndDetailsAndPushesTheWholeContent() throws Exception {
        // An existing config entry named "other" must survive the create, with the new one added
        // after it.
        jdbc.update("INSERT INTO host_agent_config (`key`, content) VALUES (?, ?)", KEY,
                "[{\"name\":\"other\",\"sql\":\"select 1\",\"metrics\":{\"m\":\"c\"}}]");
        // disk_used already exists. The create must keep it and add disk_free, naming each item by
        // config name, an underscore and metric key.
        collectItemRepository.save(item("disk_used", CollectItemFeature.COUNTER, MonitorItemDimension.HOST,
                CollectInterval.MINUTE, MonitorItemType.CUSTOM));

        assertThat(service.createMonitorCollectItems(validParam()).getKey()).isEqualTo(KEY);

        List<CollectConfig> configs = JsonUtils.fromJsonList(storedContent(), CollectConfig.class);
        assertThat(configs).extracting(CollectConfig::getName).containsExactly("other", "disk");
        // Params are joined with commas in declared order. Metrics map each metric key to its
        // result column.
        assertThat(configs.get(1).getParams()).isEqualTo("OB_SVR_IP,OB_SVR_PORT");
        assertThat(configs.get(1).getMetrics()).isEqualTo(Map.of("used", "cnt", "free", "v"));
        Map<String, MonitorCollectItem> items = Map.of(
                "disk_used", service.queryMonitorCollectItems(List.of("disk_used")).get(0),
                "disk_free", service.queryMonitorCollectItems(List.of("disk_free")).get(0));
        assertThat(items.get("disk_used").getDescription()).isEqualTo("kept");
        // disk_free takes its feature COUNTER from the "free" MetricInfo, and the dimension
        // expected here is TENANT.
        assertThat(items.get("disk_free").getDimension()).isEqualTo(MonitorItemDimension.TENANT);
        assertThat(items.get("disk_free").getFeature()).isEqualTo(CollectItemFeature.COUNTER);
        // The label list holds the two tag keys plus ob_cluster_name, ob_cluster_id and obzone.
        assertThat(items.get("disk_free").getLabel().split(",")).containsExactlyInAnyOrder("ob_tenant_id", "svr_ip",
                "ob_cluster_name", "ob_cluster_id", "obzone");
        // The detail of the existing item carries the minimum version given in the param.
        assertThat(service.queryMonitorCollectItemDetails("disk_used"))
                .extracting(MonitorCollectItemDetail::getMinObVersion).containsExactly("4.0");

        // The offline host is left out, so the only push goes to the stand-in agent.
        TaskInstance task = awaitLastTask();
        assertThat(task.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        // The agent holds exactly the stored content, the whole list rather than only the new
        // entry.
        assertThat(agentContent()).isEqualTo(storedContent());

        // An available host without an agent fails the push.
        jdbc.update("UPDATE compute_host SET status = 'ONLINE' WHERE id = 2");
        CreateSqlCollectItemParam another = validParam();
        another.setName("net");
        service.createMonitorCollectItems(another);
        assertThat(awaitLastTask().getStatus()).isEqualTo(TaskStatus.FAILED);
    }

    @Test
    void deleteIsRefusedOrRemovesItemsAndPushesTheRest() throws Exception {
        // The two creates give the items disk_used, disk_free, net_used and net_free.
        service.createMonitorCollectItems(validParam());
        CreateSqlCollectItemParam net = validParam();
        net.setName("net");
        service.createMonitorCollectItems(net);
        // m1 is CUSTOM and lists net_free among its comma-separated items. m2 names disk_used but
        // is DEFAULT, and deleting disk still succeeds below.
        jdbc.update("INSERT INTO monitor_metric_item (metric, collect_items, type)"
                + " VALUES ('m1', 'x,net_free', 'CUSTOM'), ('m2', 'disk_used', 'DEFAULT')");

        DeleteSqlCollectItemParam param = new DeleteSqlCollectItemParam();
        param.setCollectInterval(CollectInterval.SECOND);
        param.setName("none");
        assertThatThrownBy(() -> service.deleteMonitorCollectItems(param)).hasMessageContaining("Cannot match");
        param.setName("net");
        // net exists, but m1 uses net_free, so the delete is refused.
        assertThatThrownBy(() -> service.deleteMonitorCollectItems(param)).hasMessageContaining("relation");
        param.setCollectInterval(CollectInterval.MINUTE);
        param.setName("disk");
        // disk was created with SECOND, so disk with MINUTE matches nothing.
        assertThatThrownBy(() -> service.deleteMonitorCollectItems(param)).hasMessageContaining("Cannot match");

        param.setCollectInterval(CollectInterval.SECOND);
        service.deleteMonitorCollectItems(param);
        // Of the names asked for, only net_used is left.
        assertThat(service.queryMonitorCollectItems(List.of("disk_used", "disk_free", "net_used")))
                .extracting(MonitorCollectItem::getName).containsExactly("net_used");
        assertThat(service.queryMonitorCollectItemDetails("disk_used")).isEmpty();
        // The stored list now holds only net, and the same content is pushed to the agent.
        assertThat(JsonUtils.fromJsonList(storedContent(), CollectConfig.class)).extracting(CollectConfig::getName)
                .containsExactly("net");
        assertThat(awaitLastTask().getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(agentContent()).isEqualTo(storedContent());
    }
}
