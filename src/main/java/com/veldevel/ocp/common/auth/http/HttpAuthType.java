package com.veldevel.ocp.common.auth.http;

/**
 * How a request proves who sends it: a user and password, or a signature made with a secret.
 */
public enum HttpAuthType {
    /**
     * Each constant has a matching config field in HttpAuthConfig.
     */
    BASIC,
    DIGEST,
}
