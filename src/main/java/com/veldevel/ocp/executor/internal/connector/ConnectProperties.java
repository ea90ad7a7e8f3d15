package com.veldevel.ocp.executor.internal.connector;

import com.veldevel.ocp.common.auth.http.HttpAuthConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How to reach the agent of a host: its address, the SOCKS5 proxy in between (null for none) and
 * how requests authenticate.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private String hostAddress;

    private Socks5Proxy proxy;

    private Authentication authentication;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Authentication {
        private HttpAuthConfig httpAuth;
    }
}
