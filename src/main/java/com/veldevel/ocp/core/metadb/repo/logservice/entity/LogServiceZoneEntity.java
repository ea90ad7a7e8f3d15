/*
 * Maps log_service_zone rows with their servers.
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
 * A zone of a log service cluster, its servers loaded with it.
 */
@Data
@Entity
@Table(name = "log_service_zone")
public class LogServiceZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager with SELECT fetch, so each loaded zone runs one more query for its servers; zone_id is
     * a column of log_service_server, and a zone with no servers gets an empty list.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "zone_id")
    private List<LogServiceServerEntity> servers;
}
