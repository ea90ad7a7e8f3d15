/*
 * Holds one collect item's settings as a Lombok @Data bean, with getters, setters, equals and
 * hashCode over every field.
 */
package com.veldevel.ocp.monitor.model.metric;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import lombok.Data;

/**
 * A collect item.
 */
@Data
public class MonitorCollectItem {

    private Long id;

    private String name;

    private CollectInterval collectInterval;

    private MonitorItemType type;

    private MonitorItemDimension dimension;

    private String label;

    private CollectItemFeature feature;

    private String description;

    private String descriptionEn;

    private String unit;

    /**
     * Marks an item that has SQL detail of the kind MonitorCollectItemDetail holds; being
     * primitive, it reads false when never set.
     */
    private boolean hasSqlDetail;
}
