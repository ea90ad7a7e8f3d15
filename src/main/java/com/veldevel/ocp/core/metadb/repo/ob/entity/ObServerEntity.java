package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A server of an OceanBase cluster, in one of its zones.
 */
@Data
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String zoneName;

    private String ip;

    private Integer port;

    @Enumerated(EnumType.STRING)
    private ObServerStatus status;
}
