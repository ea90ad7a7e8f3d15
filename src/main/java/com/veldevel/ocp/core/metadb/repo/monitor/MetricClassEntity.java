package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A metric class, the place that metric groups are shown in, for one scope and type.
 */
@Data
@Entity
@Table(name = "metric_class")
public class MetricClassEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique; metric groups and metas name their class by it.
     */
    @Column(name = "`key`")
    private String key;

    /**
     * Proxy classes are stored as ODP, so queries for them must pass ODP.
     */
    @Enumerated(EnumType.STRING)
    private MetricScope scope;

    @Enumerated(EnumType.STRING)
    private MetricType type;

    @Enumerated(EnumType.STRING)
    private MetricDimension defaultDimension;
}
