package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A zone of a database cluster; its servers name it by cluster id and zone name.
 */
@Data
@Entity
@Table(name = "ob_zone")
public class ObZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The same ob_cluster id that ObServerEntity.clusterId holds.
     */
    private Long clusterId;

    private String name;

    /**
     * Plain text, not an enum, so any value loads unchecked.
     */
    private String status;
}
