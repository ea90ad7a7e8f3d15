package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A metric group (a visualization) of a metric class. Its metas name it by key and class name.
 */
@Data
@Entity
@Table(name = "metric_group")
public class MetricGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the class's key, not its id, so changing a class key breaks the link.
     */
    private String className;

    @Column(name = "`key`")
    private String key;

    @Enumerated(EnumType.STRING)
    private MonitorItemType type;

    /**
     * A primitive int, so a NULL column cannot be loaded into it.
     */
    @Column(name = "`order`")
    private int order;

    private String name;

    private String nameEn;

    /**
     * When not blank, the message key of the name in the i18n bundle.
     */
    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    private String description;

    private String descriptionEn;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    @Enumerated(EnumType.STRING)
    private MetricDimension dimension;

    /**
     * Both callbacks overwrite this on every insert and update, so a value set by hand is lost.
     */
    private OffsetDateTime gmtModified;

    /**
     * Uses the JVM clock and default zone offset.
     */
    @PrePersist
    @PreUpdate
    void touchGmtModified() {
        gmtModified = OffsetDateTime.now();
    }
}
