package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A server in a zone of a log service cluster.
 */
@Data
@Entity
@Table(name = "log_service_server")
public class LogServiceServerEntity {

    /**
     * Only the id is mapped; LogServiceZoneEntity links servers to their zone through zone_id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
