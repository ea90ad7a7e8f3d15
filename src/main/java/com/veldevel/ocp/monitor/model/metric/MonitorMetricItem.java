/*
 * Holds a metric item as a Lombok @Data bean: its expression, the collect items it reads, and the
 * server version range it applies to.
 */
package com.veldevel.ocp.monitor.model.metric;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A metric item: a named PromQL expression over collect items.
 */
@Data
public class MonitorMetricItem {

    private String metric;

    private String expr;

    /**
     * Names of the collect items the expression reads, kept as strings rather than as
     * MonitorCollectItem objects.
     */
    private List<String> collectItems;

    private MonitorItemType type;

    private MonitorItemDimension dimension;

    private MetricItemExprMode exprMode;

    private String description;

    private String unit;

    private String minObVersion;

    private String maxObVersion;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;
}
