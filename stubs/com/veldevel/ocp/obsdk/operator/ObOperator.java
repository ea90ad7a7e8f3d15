// Stand-in for the SDK's operator on a managed database cluster: reads the cluster's resources
// from the tables of stubs/stub-ob-units.sql on the stand-in server.
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.resource.ResourceOperator;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Operations on one cluster.
 */
public class ObOperator {

    private final ResourceOperator resourceOperator;

    public ObOperator(JdbcTemplate jdbcTemplate) {
        this.resourceOperator = new ResourceOperator(jdbcTemplate);
    }

    public ResourceOperator resource() {
        return resourceOperator;
    }
}
