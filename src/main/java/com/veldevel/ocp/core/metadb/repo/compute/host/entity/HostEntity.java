package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A host managed by the platform; its agent answers on the inner IP address.
 */
@Data
@Entity
@Table(name = "compute_host")
public class HostEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The same column as HostOverviewEntity.innerIpAddress, which is not unique.
     */
    private String innerIpAddress;

    /**
     * A plain string here, unlike HostOverviewEntity. The value must be a HostStatus name for that
     * entity to load the row.
     */
    private String status;
}
