/*
 * Spring Boot integration test that seeds the monitor metadb with a small fixed topology and
 * checks how three sharding strategies split each resource type among consumer ids. It then checks
 * that the factory takes its strategy from a running property and maps a resource to a live
 * server's name. resources() rewrites the seeded tables before each test.
 */
package com.veldevel.ocp.monitor.sharding;

import static java.util.stream.Collectors.joining;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.sharding.ShardingFactory;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ShardingTest {

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private MonitorShardingStrategy byMod;
    @Autowired
    private MonitorShardingByServerCountStrategy byServerCount;
    @Autowired
    private MonitorShardingByTenantCountStrategy byTenantCount;
    @Autowired
    private ShardingFactory shardingFactory;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private LocalServer localServer;

    /**
     * Deletes every row first, so the table ends up holding exactly the given rows; values is
     * spliced in as raw SQL and must be parenthesised tuples that match columns.
     */
    private void insert(String table, String columns, String values) {
        jdbcTemplate.update("DELETE FROM " + table);
        jdbcTemplate.update("INSERT INTO " + table + " (" + columns + ") VALUES " + values);
    }

    /** OB clusters of 3, 1, 1 servers and 1, 2, 3 tenants; log service cluster 52 has no server. */
    @BeforeEach
    void resources() {
        insert("ob_cluster", "id", "(1), (2), (3)");
        insert("ob_server", "cluster_id, zone_name, ip, port", "(1, 'z', 'a', 1), (1, 'z', 'b', 1), (1, 'z', 'c', 1), "
                + "(2, 'z', 'd', 1), (3, 'z', 'e', 1)");
        insert("ob_tenant", "cluster_id, ob_tenant_id, name", "(1, 1, 'a'), (2, 1, 'a'), (2, 2, 'b'), (3, 1, 'a'), "
                + "(3, 2, 'b'), (3, 3, 'c')");
        insert("obproxy_cluster", "id", "(11), (12)");
        insert("obproxy_server", "cluster_id", "(11), (12)");
        insert("compute_host", "id, inner_ip_address, status", "(21, 'h1', 'ONLINE'), (22, 'h2', 'ONLINE'), (23, 'h3', 'ONLINE')");
        insert("binlog_cluster", "id", "(31)");
        insert("ocp_exporter", "id, type", "(41, 'INNER_EXPORTER')");
        insert("log_service_cluster", "id", "(51), (52)");
        insert("log_service_zone", "id, cluster_id", "(61, 51)");
        // Both servers sit in zone 61 of cluster 51, so 51 counts two servers.
        insert("log_service_server", "id, zone_id", "(71, 61), (72, 61)");
    }

    /**
     * Renders the slices in the order the strategy returns them, so the expected strings pin the
     * order of types, of consumers and of ids inside each slice.
     */
    private static String slices(ShardingStrategy strategy, Long... consumerIds) {
        return strategy.sharding(List.of(consumerIds)).stream()
                .map(s -> s.getType() + " " + s.getConsumerId() + " " + s.getResourceIds()).collect(joining("; "));
    }

    @Test
    void eachStrategyOverMetadbCounts() {
        // Slices common to the two-consumer runs of all three strategies. They follow id mod 2
        // picking the consumer: 22 % 2 = 0 goes to consumer 1, while 21 and 23 leave 1 and go to
        // consumer 2.
        String modOnly = "; HOST_MONITOR 1 [22]; HOST_MONITOR 2 [21, 23]; INNER_EXPORTER 1 []; INNER_EXPORTER 2 [41]; "
                + "LOG_PROXY 1 []; LOG_PROXY 2 [31]; ";
        assertThat(slices(byMod, 1L, 2L)).isEqualTo("OB_CLUSTER 1 [2]; OB_CLUSTER 2 [1, 3]; OB_PROXY 1 [12]; "
                + "OB_PROXY 2 [11]" + modOnly + "LOG_SERVICE 1 [52]; LOG_SERVICE 2 [51]");
        // by count: the biggest first until half the total; the zero-server log service cluster still goes
        String proxyAndRest = "; OB_PROXY 1 [11]; OB_PROXY 2 [12]" + modOnly + "LOG_SERVICE 1 [51]; LOG_SERVICE 2 [52]";
        // There are five OB servers, so half is 2.5; cluster 1's three servers pass it alone, so
        // consumer 1 gets [1] and consumer 2 the rest. Log service cluster 51 holds both servers,
        // so it fills consumer 1 by itself.
        assertThat(slices(byServerCount, 1L, 2L)).isEqualTo("OB_CLUSTER 1 [1]; OB_CLUSTER 2 [2, 3]" + proxyAndRest);
        // There are six tenants, so half is 3; cluster 3 reaches it alone, and the rest follow
        // biggest first, 2 with two tenants before 1.
        assertThat(slices(byTenantCount, 1L, 2L)).isEqualTo("OB_CLUSTER 1 [3]; OB_CLUSTER 2 [2, 1]" + proxyAndRest);
        // more consumers than resources: empty slices, the last consumer takes what is left
        assertThat(slices(byServerCount, 1L, 2L, 3L)).contains("OB_CLUSTER 1 [1]; OB_CLUSTER 2 [2]; OB_CLUSTER 3 [3]",
                "LOG_PROXY 1 []; LOG_PROXY 2 [31]; LOG_PROXY 3 []", "LOG_SERVICE 1 []; LOG_SERVICE 2 []; "
                + "LOG_SERVICE 3 [51, 52]");
    }

    @Test
    void theSettingPicksTheStrategyOfTheFactory() {
        // Clears the table so it holds only the local server's beat and the row inserted next.
        jdbcTemplate.update("DELETE FROM distributed_server");
        localServer.beat();
        jdbcTemplate.update("INSERT INTO distributed_server (ip, port, last_beat_ms) VALUES ('10.0.0.9', 1, ?)",
                System.currentTimeMillis());
        assertThat(shardingFactory.getStrategy()).isSameAs(byMod);
        assertThat(shardingFactory.findConsumer("metric-collect", "OB_CLUSTER", 3L).getName()).isEqualTo("10.0.0.9:1");
        String key = "ocp.monitor.sharding.strategy";
        // Setting the property to a strategy bean's name switches the factory while running; the
        // tenant-count split sends cluster 3 to the other server.
        propertyService.innerUpdateRunningPropertyForce(key, "monitorShardingByTenantCountStrategy");
        assertThat(shardingFactory.findConsumer("metric-collect", "OB_CLUSTER", 3L).getName())
                .isEqualTo(localServer.getIp() + ":" + localServer.getPort());
        // No cluster has id 99, so no slice holds it and the result is null.
        assertThat(shardingFactory.findConsumer("metric-collect", "OB_CLUSTER", 99L)).isNull();
        // Restores the default strategy and drops the extra server for later tests.
        propertyService.innerUpdateRunningPropertyForce(key, null);
        jdbcTemplate.update("DELETE FROM distributed_server WHERE ip = '10.0.0.9'");
    }
}
