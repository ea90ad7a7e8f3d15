package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A tenant of a managed OceanBase cluster.
 */
@Data
@Entity
@Table(name = "ob_tenant")
public class ObTenantOverview {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The id of its cluster's ob_cluster row.
     */
    private Long clusterId;

    private String name;
}
