package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A host with its inner IP address and VPC, the VPC loaded with it.
 */
@Data
@Entity
@Table(name = "compute_host")
public class HostOverviewEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String innerIpAddress;

    @ManyToOne
    @JoinColumn(name = "vpc_id")
    private VpcEntity vpc;
}
