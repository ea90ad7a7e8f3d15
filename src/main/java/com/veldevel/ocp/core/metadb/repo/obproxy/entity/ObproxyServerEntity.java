package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A proxy server of a proxy cluster, on a host; the cluster is loaded with it.
 */
@Data
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Named as the cluster's join column over the same column names it.
     */
    @Column(name = "cluster_id")
    private Long clusterId;

    /**
     * This shares cluster_id with clusterId, and only clusterId writes the column, so set
     * clusterId to move a server. It is left out of toString, equals and hashCode to stop
     * recursion through the cluster's servers.
     */
    @ManyToOne
    @JoinColumn(name = "cluster_id", insertable = false, updatable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObproxyClusterEntity cluster;

    private String ip;

    /**
     * Stored by name; a renamed ObproxyServerStatus constant fails to load existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;

    private Long hostId;
}
