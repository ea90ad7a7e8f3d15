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
     * True until setFailed, which also sets the reason.
     */
    private boolean success = true;

    private String failedReason;

    /**
     * null until set; there is no default empty list.
     */
    private List<RelatedVisualization> relatedVisualizations;

    private List<RelatedAlarm> relatedAlarms;

    /**
     * Marks the result failed; the related lists are left as they are.
     */
    public void setFailed(String reason) {
        this.success = false;
        this.failedReason = reason;
    }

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

        /**
         * The metric metas of this visualization that show the metric.
         */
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

    /**
     * An alarm detect rule whose expression uses the metric.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RelatedAlarm {

        private Long id;

        private String alarmType;
    }
}
