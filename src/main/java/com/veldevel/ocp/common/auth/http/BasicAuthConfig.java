package com.veldevel.ocp.common.auth.http;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The user and password of HTTP basic authentication.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicAuthConfig {

    /**
     * The no-arg constructor and the builder may leave either field null.
     */
    private String username;

    private String password;
}
