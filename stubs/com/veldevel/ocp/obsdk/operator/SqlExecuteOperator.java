// Stand-in for the SDK's SQL operator on one database server: runs the SQL over JDBC on the
// MySQL-protocol server that the setting ocp.stub.ob.url names (MariaDB on this machine).
package com.veldevel.ocp.obsdk.operator;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs SQL on one server; a failing statement throws Spring's DataAccessException.
 */
public class SqlExecuteOperator {

    private final JdbcTemplate jdbcTemplate;

    public SqlExecuteOperator(String url, String username, String password) {
        this.jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(url, username, password));
    }

    /**
     * The rows of the query, each a map of column label to value; params fill the "?" in order.
     */
    public List<Map<String, Object>> query(String sql, Object... params) {
        return jdbcTemplate.queryForList(sql, params);
    }
}
