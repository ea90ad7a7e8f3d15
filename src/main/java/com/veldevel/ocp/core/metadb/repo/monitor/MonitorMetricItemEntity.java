/*
 * Maps a monitor_metric_item row to a metric definition: its expression, the collect items it
 * reads, type, dimension, expression mode, unit, descriptions and version bounds. JPA lifecycle
 * callbacks stamp the creation and modification times, and the nested converter stores the collect
 * item list as one comma-separated column.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * A metric item: a named PromQL expression over collect items.
 */
@Data
@Entity
@Table(name = "monitor_metric_item")
public class MonitorMetricItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String metric;

    private String expr;

    /**
     * The collect items the expression reads, stored comma separated.
     */
    @Convert(converter = CollectItemsConverter.class)
    private List<String> collectItems;

    @Enumerated(EnumType.STRING)
    private MonitorItemType type;

    @Enumerated(EnumType.STRING)
    private MonitorItemDimension dimension;

    @Enumerated(EnumType.STRING)
    private MetricItemExprMode exprMode;

    private String unit;

    private String description;

    private String descriptionEn;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    private String minObVersion;

    private String maxObVersion;

    /**
     * Left out of UPDATE statements, so the time set on persist stays as first written.
     */
    @Column(updatable = false)
    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    /**
     * Runs before the INSERT; both times start equal, so a new row shows no later change.
     */
    @PrePersist
    void touchGmtCreate() {
        gmtCreate = OffsetDateTime.now();
        gmtModified = gmtCreate;
    }

    /**
     * Runs before each UPDATE of a changed entity and touches only gmtModified.
     */
    @PreUpdate
    void touchGmtModified() {
        gmtModified = OffsetDateTime.now();
    }

    /**
     * Joins the names with commas; an empty column reads as an empty list.
     */
    static class CollectItemsConverter implements AttributeConverter<List<String>, String> {

        @Override
        public String convertToDatabaseColumn(List<String> names) {
            return names == null ? null : String.join(",", names);
        }

        @Override
        public List<String> convertToEntityAttribute(String column) {
            // A null or empty column gives a new empty list rather than null.
            if (column == null || column.isEmpty()) {
                return new ArrayList<>();
            }
            // Copied into an ArrayList because Arrays.asList is fixed-size; split also drops
            // trailing empty parts, so "a,b," reads as [a, b].
            return new ArrayList<>(Arrays.asList(column.split(",")));
        }
    }
}
