package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;

/**
 * Alarmable metrics.
 */
public interface IOcpAlarmMetaService {

    /**
     * Makes the metric meta alarmable under its key as metric name.
     */
    OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric param);

    /**
     * Removes the alarmable metrics of this name.
     */
    void deleteByMetricName(String metricName);
}
