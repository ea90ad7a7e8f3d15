package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A server of a database cluster, in one of its zones.
 */
@Data
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    /**
     * ObServerOverview maps the same ob_server rows. A change saved through one class is not seen
     * by an already loaded instance of the other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Named as ObClusterEntity's join column over the same column names it.
     */
    @Column(name = "cluster_id")
    private Long clusterId;

    private String zoneName;

    private String ip;

    private Integer port;

    /**
     * Stored by name; a renamed ObServerStatus constant fails to load existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ObServerStatus status;
}
