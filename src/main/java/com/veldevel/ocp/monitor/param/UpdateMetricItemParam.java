package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;

import lombok.Data;

/**
 * A new expression, unit and description of a CUSTOM metric item.
 */
@Data
public class UpdateMetricItemParam {

    /**
     * Names the item. Only the expression, mode, unit and description change.
     */
    private String metric;

    private String expr;

    private MetricItemExprMode exprMode;

    private String unit;

    private String description;
}
