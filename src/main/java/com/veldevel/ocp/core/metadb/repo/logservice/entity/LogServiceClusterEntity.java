/*
 * Maps log_service_cluster rows; loading one also loads its zones and their servers.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A log service cluster and its version, its zones loaded with it.
 */
@Data
@Entity
@Table(name = "log_service_cluster")
public class LogServiceClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String version;

    /**
     * Eager SELECT fetch: a cluster load adds one zone query plus one server query per zone, so 3
     * zones take 1 + 1 + 3 queries; cluster_id lives in the zone table.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "cluster_id")
    private List<LogServiceZoneEntity> zones;
}
