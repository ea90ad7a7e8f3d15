package com.veldevel.ocp.core.metadb.repo.property;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A config that every host agent holds: the content under one key.
 */
@Data
@Entity
@Table(name = "host_agent_config")
public class HostAgentConfigEntity {

    /**
     * The key column is written backquoted because key is a reserved word in MySQL; unquoted,
     * statements on it fail.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique.
     */
    @Column(name = "`key`")
    private String key;

    private String content;
}
