package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A database cluster managed by the platform, with the version its servers run.
 */
@Data
@Entity
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {

    /**
     * This class maps the same ob_cluster rows as ObClusterEntity. One row loaded through both
     * gives two separate objects whose changes are not shared.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * The cluster's own id, as the cluster reports it.
     */
    private Long obClusterId;

    private String obVersion;

    /**
     * Stored by name; a renamed ObClusterStatus constant fails to load existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;
}
