package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A collect item: one value that the host agents gather, which metric item expressions name.
 */
@Data
@Entity
@Table(name = "monitor_collect_item")
public class MonitorCollectItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Detail rows and metric item expressions name the item by this.
     */
    private String name;

    /**
     * Picks the host agent config key the item is listed under.
     */
    @Enumerated(EnumType.STRING)
    private CollectInterval collectInterval;

    @Enumerated(EnumType.STRING)
    private MonitorItemType type;

    @Enumerated(EnumType.STRING)
    private MonitorItemDimension dimension;

    /**
     * The label names of its series, comma separated.
     */
    private String label;

    @Enumerated(EnumType.STRING)
    private CollectItemFeature feature;

    private String description;

    private String descriptionEn;

    private String unit;

    /**
     * When true, the item's SQL is in the MonitorCollectItemDetailEntity rows with the same name.
     */
    private boolean hasSqlDetail;
}
