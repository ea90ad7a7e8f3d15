package com.veldevel.ocp.core.rpc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The credentials nodes use when they call each other (ocp.monitor.internal-rpc.username and
 * .password), read at each call.
 */
@Component
public class InternalRpcProperty {

    @Autowired
    private Environment environment;

    public String readUsername() {
        return environment.getProperty("ocp.monitor.internal-rpc.username");
    }

    public String readPassword() {
        return environment.getProperty("ocp.monitor.internal-rpc.password");
    }
}
