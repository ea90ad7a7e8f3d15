/*
 * Declares entity-to-model conversions only. MapStruct generates the implementation when the code
 * is built, and it copies each property whose name matches between source and target. Generated
 * methods return null for a null entity. Two mappings skip a collection property by name; every
 * other target property without a matching source property is left unset.
 */
package com.veldevel.ocp.monitor.util;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemDetailEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.RealtimeMonitorMetricMetaEntity;
import com.veldevel.ocp.monitor.model.AlarmMetricMeta;
import com.veldevel.ocp.monitor.model.MetricClass;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.model.metric.MetricItemMeta;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Maps monitor entities to models, property by name; the component model is set for the whole
 * build.
 */
@Mapper
public interface MonitorMapper {

    /**
     * Groups are filled in by the caller.
     */
    @Mapping(target = "metricGroups", ignore = true)
    MetricClass toMetricClass(MetricClassEntity entity);

    /**
     * Metas are filled in by the caller.
     */
    @Mapping(target = "metrics", ignore = true)
    MetricGroup toMetricGroup(MetricGroupEntity entity);

    /**
     * MetricMetaEntity feeds three models here; each takes only the properties its own target
     * declares.
     */
    MetricMeta toMetricMeta(MetricMetaEntity entity);

    /**
     * Nothing is ignored explicitly, so a renamed property on either side silently stops being
     * copied.
     */
    RealtimeMonitorMeta toRealtimeMonitorMeta(RealtimeMonitorMetricMetaEntity entity);

    /**
     * Shares its source with toMetricMeta; the two differ only in which target properties exist.
     */
    AlarmMetricMeta toAlarmMetricMeta(MetricMetaEntity entity);

    /**
     * The third model built from MetricMetaEntity, by the same name matching.
     */
    MetricItemMeta toMetricItemMeta(MetricMetaEntity entity);

    /**
     * The collect item and its detail are mapped separately; nothing here joins them.
     */
    MonitorCollectItem toMonitorCollectItem(MonitorCollectItemEntity entity);

    /**
     * Copies the detail entity's matching properties, with no links to its collect item.
     */
    MonitorCollectItemDetail toMonitorCollectItemDetail(MonitorCollectItemDetailEntity entity);
}
