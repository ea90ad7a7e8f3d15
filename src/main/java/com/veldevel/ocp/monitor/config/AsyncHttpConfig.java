/*
 * Holds the request, connect and read timeouts, the IO thread count and a SOCKS5 proxy for an
 * asynchronous HTTP client.
 */
package com.veldevel.ocp.monitor.config;

import com.veldevel.ocp.executor.internal.connector.Socks5Proxy;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class AsyncHttpConfig {

    private int requestTimeout;

    private int connectTimeout;

    private int readTimeout;

    private int ioThreadCnt;

    private Socks5Proxy socks5Proxy;
}
