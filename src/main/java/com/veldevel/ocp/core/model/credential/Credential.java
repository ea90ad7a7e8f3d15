package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored credential; for a host agent, its secret.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {

    /**
     * Left null by the builder and the no-argument constructor until set.
     */
    private AgentSecret agentSecret;
}
