package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Metric items: named PromQL expressions over collect items.
 */
public interface MonitorMetricItemService {

    /**
     * One page of the metric items that match the param.
     */
    Page<MonitorMetricItem> queryMonitorMetricItems(QueryMetricItemsParam param, Pageable pageable);

    /**
     * Parses the expression and finds its collect items and their one dimension; a failed result
     * gives the reason.
     */
    CheckMetricItemExprResult checkMetricExpr(String expr);

    /**
     * The custom visualizations and the alarm detect rules that use the metric.
     */
    CheckMetricItemRelationResult checkMetricItemRelations(String metric);

    /**
     * The expression templates of the feature, filled with the collect item.
     */
    List<String> queryMonitorExprTemplates(String collectItem, CollectItemFeature feature);
}
