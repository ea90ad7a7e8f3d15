package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;

import java.util.List;

import lombok.Data;

/**
 * The check of a metric item expression: its dimension and collect items, or why it failed.
 */
@Data
public class CheckMetricItemExprResult {

    /**
     * True until setFailed; that is also the only place failedReason is set.
     */
    private boolean success = true;

    private String failedReason;

    private MonitorItemDimension dimension;

    private List<String> collectItems;

    /**
     * Marks the check failed; dimension and collectItems are left as they are.
     */
    public void setFailed(String reason) {
        this.success = false;
        this.failedReason = reason;
    }
}
