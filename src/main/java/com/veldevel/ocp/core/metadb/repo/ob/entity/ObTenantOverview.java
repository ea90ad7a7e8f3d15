package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A tenant of a managed database cluster.
 */
@Data
@Entity
@Table(name = "ob_tenant")
public class ObTenantOverview {

    /**
     * This id is metadb's own key; obTenantId is only the id inside the cluster.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The id of its cluster's ob_cluster row.
     */
    private Long clusterId;

    private String name;

    /**
     * Its id inside the cluster.
     */
    private Long obTenantId;

    /**
     * Stored by name; a renamed TenantStatus constant fails to load existing rows.
     */
    @Enumerated(EnumType.STRING)
    private TenantStatus status;
}
