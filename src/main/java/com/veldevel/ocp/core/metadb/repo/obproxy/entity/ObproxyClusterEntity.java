package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An OBProxy cluster; minVersion is the lowest version among its proxies.
 */
@Data
@Entity
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String minVersion;
}
