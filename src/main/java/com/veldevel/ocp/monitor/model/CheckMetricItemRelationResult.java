package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What refers to a metric item.
 */
@Data
public class CheckMetricItemRelationResult {

    /**
     * A custom visualization (metric group) that shows the metric.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RelatedVisualization {

        private Long id;

        private String name;

        private List<RelatedVisualizationMeta> relatedVisualizationMetas;
    }

    /**
     * One metric meta of a related visualization.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RelatedVisualizationMeta {

        private Long id;

        private String key;
    }
}
