// Stand-in for the factory of operators on the managed OceanBase clusters: every server is the
// one MySQL-protocol server that the settings ocp.stub.ob.url, .username and .password name
// (MariaDB on this machine).
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;

import org.springframework.beans.factory.annotation.Value;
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

    /**
     * An operator on the server with this id, which here is the stand-in server.
     */
    public SqlExecuteOperator createSingleServerSqlExecuteOperator(Long serverId) {
        return new SqlExecuteOperator(url, username, password);
    }
}
