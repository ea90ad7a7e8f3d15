package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A log service cluster and its version.
 */
@Data
@Entity
@Table(name = "log_service_cluster")
public class LogServiceClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String version;
}
