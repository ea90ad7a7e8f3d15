/*
 * Checks the OB cluster monitor switch: turning a cluster off adds its server IPs to the disabled
 * list, and turning it back on removes them. The test writes a switch property per cluster and
 * reads back the merged IP list, with the IPs held in cluster and server tables of the monitor
 * database.
 */
package com.veldevel.ocp.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorSwitchServiceImplTest {

    @Autowired
    private MonitorSwitchServiceImpl monitorSwitchService;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    /**
     * Clusters 901 and 902 share the server IP 10.1.0.2.
     */
    @Test
    void switchOffListsServerIpsOnceAndOnRemovesThem() {
        for (String table : new String[] {"hierarchy_property", "ob_server", "ob_cluster"}) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        jdbcTemplate.update("INSERT INTO ob_cluster (id, name) VALUES (901, 'a'), (902, 'b'), (903, 'c')");
        jdbcTemplate.update("INSERT INTO ob_server (cluster_id, zone_name, ip, port) VALUES (901, 'z1', '10.1.0.1', 2881),"
                + " (901, 'z2', '10.1.0.2', 2881), (902, 'z1', '10.1.0.2', 2882), (902, 'z1', '10.1.0.3', 2881),"
                + " (903, 'z1', '10.1.0.4', 2881)");
        // With no switch properties stored yet, no IP is disabled.
        assertThat(monitorSwitchService.getDisabledObClusterIps()).isEmpty();

        monitorSwitchService.setObClusterMonitorSwitchProperty(901L, false);
        monitorSwitchService.setObClusterMonitorSwitchProperty(902L, false);
        monitorSwitchService.setObClusterMonitorSwitchProperty(903L, true);
        assertThat(monitorSwitchService.getDisabledObClusterIps())
                .containsExactlyInAnyOrder("10.1.0.1", "10.1.0.2", "10.1.0.3");

        monitorSwitchService.setObClusterMonitorSwitchProperty(901L, true);
        assertThat(monitorSwitchService.getDisabledObClusterIps()).containsExactlyInAnyOrder("10.1.0.2", "10.1.0.3");
        // Three clusters give three rows, so switching 901 a second time rewrote its row instead
        // of adding another.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM hierarchy_property", Integer.class)).isEqualTo(3);
    }
}
