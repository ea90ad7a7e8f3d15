package com.veldevel.ocp.executor.internal.connector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SOCKS5 proxy that connections go through.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Socks5Proxy {

    private String hostAddress;

    private int socksPort;
}
