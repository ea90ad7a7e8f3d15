package com.veldevel.ocp.core.model.ob;

import lombok.Value;

/**
 * A cluster told by its name and its own id; equal when both are.
 */
@Value
public class ObClusterIdentity {

    /**
     * Immutable; both fields take part in equals and hashCode, and either may be null.
     */
    String clusterName;

    Long obClusterId;
}
