// Stand-in for the factory of operators on the managed database clusters: every server is the
// one MySQL-protocol server that the settings ocp.stub.ob.url, .username and .password name
// (MariaDB on this machine). The clusters' units are in the tables of stubs/stub-ob-units.sql there.
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/**
 * Gives operators that connect to the stand-in server.
 */
@Component
public class UserObOperatorFactory {

    @Value("${ocp.stub.ob.url}")
    private String url;
    @Value("${ocp.stub.ob.username}")
    private String username;
    @Value("${ocp.stub.ob.password}")
    private String password;

    private volatile boolean unitTablesCreated;

    /**
     * An operator on the server with this id, which here is the stand-in server.
     */
    public SqlExecuteOperator createSingleServerSqlExecuteOperator(Long serverId) {
        return new SqlExecuteOperator(url, username, password);
    }

    /**
     * An operator on the cluster with this id, which here is the stand-in server; the first one
     * creates the unit tables there when missing.
     */
    public ObOperator createObOperator(Long clusterId) {
        DataSource dataSource = new DriverManagerDataSource(url, username, password);
        if (!unitTablesCreated) {
            new ResourceDatabasePopulator(new ClassPathResource("stub-ob-units.sql")).execute(dataSource);
            unitTablesCreated = true;
        }
        return new ObOperator(new JdbcTemplate(dataSource));
    }
}
