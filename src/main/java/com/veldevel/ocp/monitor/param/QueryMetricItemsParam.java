package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a metric item query; a null or empty filter matches every item.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryMetricItemsParam {

    /**
     * Part of the metric name, "%" and "_" taken literally.
     */
    private String metric;

    private List<MetricItemExprMode> exprModeList;

    /**
     * A single type rather than a list like the other filters. Null matches every type.
     */
    private MonitorItemType type;

    private List<MonitorItemDimension> dimensionList;
}
