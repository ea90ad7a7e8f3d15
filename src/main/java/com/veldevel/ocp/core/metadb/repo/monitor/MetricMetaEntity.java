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
 * A metric meta: one metric of a metric group, unique by class name, group name, key and dimension.
 */
@Data
@Entity
@Table(name = "metric_meta")
public class MetricMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the class key, as MetricGroupEntity.className does.
     */
    private String className;

    /**
     * Holds the group's key, as MetricGroupEntity describes.
     */
    private String groupName;

    /**
     * The metric name.
     */
    @Column(name = "`key`")
    private String key;

    private String name;

    private String nameEn;

    private String description;

    private String descriptionEn;

    private String unit;

    private String app;

    /**
     * The metric's label names, comma separated.
     */
    private String labels;

    @Enumerated(EnumType.STRING)
    private VersionTarget versionTarget;

    /**
     * Version bounds of the version target; empty leaves that side open.
     */
    private String minVersion;

    private String maxVersion;

    /**
     * Only metas with this set to true are returned by allAlarmEnabledMetricMetas.
     */
    private boolean alarmEnabled;

    /**
     * Boxed, so it may be null, unlike the primitive flags around it.
     */
    private Boolean isBuiltIn;

    private boolean displayByDefault;

    /**
     * The interval of the metric's points.
     */
    @Column(name = "`interval`")
    private Long interval;

    @Column(name = "`order`")
    private int order;

    @Enumerated(EnumType.STRING)
    private MetricDimension dimension;
}
