package com.veldevel.ocp.common.auth.http;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The HTTP authentication of a connection: its type and the config of that type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpAuthConfig {

    /**
     * authType tells which of the two configs applies; the other may stay null.
     */
    private HttpAuthType authType;

    private BasicAuthConfig basicAuthConfig;

    private DigestAuthConfig digestAuthConfig;
}
