/*
 * Turns a host's inner IP, VPC name and agent secret into connect properties. The secret picks
 * basic or digest authentication, and the VPC name picks a proxy from the settings. Settings are
 * read on every call, so values changed at run time apply to the next build.
 */
package com.veldevel.ocp.executor.internal.connector;

import com.veldevel.ocp.common.auth.http.BasicAuthConfig;
import com.veldevel.ocp.common.auth.http.DigestAuthConfig;
import com.veldevel.ocp.common.auth.http.HttpAuthConfig;
import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.core.model.credential.AgentSecret;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Builds the connect properties of host agents. Hosts of a VPC named in the setting
 * ocp.monitor.vpc-socks5-proxy.VPC_NAME (value host:port) are reached through that SOCKS5 proxy.
 */
@Component
public class ExecutorPropertiesBuilder {

    private static final String VPC_PROXY_PREFIX = "ocp.monitor.vpc-socks5-proxy.";

    @Autowired
    private Environment environment;

    /**
     * The properties for requests to the monitor exporters of the agent on a host.
     */
    public ConnectProperties buildMonitorExecutorProperties(Long hostId, String vpcName, String innerIpAddress,
            AgentSecret agentSecret) {
        // Any auth type other than BASIC, null included, yields digest with the same user name and
        // password.
        HttpAuthConfig httpAuth = agentSecret.getAuthType() == HttpAuthType.BASIC
                ? HttpAuthConfig.builder().authType(HttpAuthType.BASIC)
                        .basicAuthConfig(new BasicAuthConfig(agentSecret.getUsername(), agentSecret.getPassword()))
                        .build()
                : HttpAuthConfig.builder().authType(HttpAuthType.DIGEST)
                        .digestAuthConfig(new DigestAuthConfig(agentSecret.getUsername(), agentSecret.getPassword()))
                        .build();
        return ConnectProperties.builder()
                .hostAddress(innerIpAddress)
                .proxy(vpcProxy(vpcName))
                .authentication(new ConnectProperties.Authentication(httpAuth))
                .build();
    }

    private Socks5Proxy vpcProxy(String vpcName) {
        // For VPC vpc1 the key is ocp.monitor.vpc-socks5-proxy.vpc1; no such setting means a
        // direct connection.
        String proxy = environment.getProperty(VPC_PROXY_PREFIX + vpcName);
        if (proxy == null) {
            return null;
        }
        int colon = proxy.lastIndexOf(':');
        return new Socks5Proxy(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)));
    }
}
