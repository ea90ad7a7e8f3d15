package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A server of an OceanBase cluster, as overviews read it.
 */
@Data
@Entity
@Table(name = "ob_server")
public class ObServerOverview {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;
}
