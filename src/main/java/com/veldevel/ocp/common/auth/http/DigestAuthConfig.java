package com.veldevel.ocp.common.auth.http;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The user named in a signed request and the secret its signature is made with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DigestAuthConfig {

    private String username;

    /**
     * Every field may be null: the no-arg constructor and the builder set none.
     */
    private String secret;
}
