// Stand-in for the SDK's resource operator of a managed database cluster: reads units and unit
// configs from the tables of stubs/stub-ob-units.sql on the stand-in server.
package com.veldevel.ocp.obsdk.operator.resource;

import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The units and unit configs of one cluster.
 */
public class ResourceOperator {

    private final JdbcTemplate jdbcTemplate;

    public ResourceOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Every unit, by unit id.
     */
    public List<ObUnit> listAllUnits() {
        return jdbcTemplate.query("SELECT unit_id, tenant_id, tenant_name, svr_ip, unit_config_id, status"
                + " FROM ob_unit ORDER BY unit_id", new BeanPropertyRowMapper<>(ObUnit.class));
    }

    /**
     * Every unit config, by id.
     */
    public List<ObUnitConfig> listUnitConfig() {
        return jdbcTemplate.query("SELECT unit_config_id, name, max_cpu, max_memory FROM ob_unit_config"
                + " ORDER BY unit_config_id", new BeanPropertyRowMapper<>(ObUnitConfig.class));
    }
}
