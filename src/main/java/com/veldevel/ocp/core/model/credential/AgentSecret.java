package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.auth.http.HttpAuthType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How requests to the agent of a host authenticate: basic with username and password, or digest
 * signed with password as the secret.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentSecret {

    /**
     * The host whose agent requests this secret authenticates.
     */
    private Long hostId;

    private HttpAuthType authType;

    /**
     * Used with basic auth; digest uses password alone.
     */
    private String username;

    private String password;
}
