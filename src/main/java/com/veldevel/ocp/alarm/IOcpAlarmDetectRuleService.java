package com.veldevel.ocp.alarm;

import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;

import java.util.List;

/**
 * Detect rules of alarm types.
 */
public interface IOcpAlarmDetectRuleService {

    /**
     * The detect rules whose expression selects the metric.
     */
    List<CheckMetricItemRelationResult.RelatedAlarm> queryRelatedAlarmRulesByMetric(String metric);
}
