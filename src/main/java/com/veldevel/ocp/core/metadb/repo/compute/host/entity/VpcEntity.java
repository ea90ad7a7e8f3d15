/*
 * Maps compute_vpc rows, which HostOverviewEntity joins by vpc_id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A VPC, the network that hosts live in.
 */
@Data
@Entity
@Table(name = "compute_vpc")
public class VpcEntity {

    /**
     * The key that a host's vpc_id column holds.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
