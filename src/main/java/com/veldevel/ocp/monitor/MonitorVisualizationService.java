package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;

import java.util.List;

/**
 * Visualizations: metric groups shown in a metric class.
 */
public interface MonitorVisualizationService {

    /**
     * The custom visualizations that show this metric, each with all its metas.
     */
    List<CheckMetricItemRelationResult.RelatedVisualization> queryRelatedVisualizationsByMetric(String metric);
}
