/*
 * Maps an ob_cluster row by id alone, loading its servers eagerly through ob_server's cluster_id
 * column.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

/**
 * A database cluster with its servers, loaded with it.
 */
@Data
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {

    /**
     * Not generated, so the id must be set before saving.
     */
    @Id
    private Long id;

    /**
     * Read-only join, so saving a cluster leaves each server's cluster_id unchanged.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id", insertable = false, updatable = false)
    private List<ObServerEntity> servers;
}
