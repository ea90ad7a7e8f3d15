/*
 * Maps agent_credential rows, which AgentCredentialRepository fetches per host.
 */
package com.veldevel.ocp.core.metadb.repo.credential.entity;

import com.veldevel.ocp.common.auth.http.HttpAuthType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The credential of the agent on one host.
 */
@Data
@Entity
@Table(name = "agent_credential")
public class AgentCredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The id of the host the credential is for; it is a plain column, so no host is loaded with
     * it.
     */
    private Long hostId;

    /**
     * Stored by HttpAuthType constant name.
     */
    @Enumerated(EnumType.STRING)
    private HttpAuthType authType;

    private String username;

    private String secret;
}
