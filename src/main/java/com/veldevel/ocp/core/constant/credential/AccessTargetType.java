package com.veldevel.ocp.core.constant.credential;

/**
 * What a credential gives access to.
 */
public enum AccessTargetType {
    /**
     * The agent of a host, which serves its exporters.
     */
    AGENT,
}
