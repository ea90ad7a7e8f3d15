package com.veldevel.ocp.alarm.model;

import lombok.Data;

/**
 * An alarmable metric: its metric meta, the metric name, and the app and scope of its alarms.
 */
@Data
public class OcpAlarmMetricMeta {

    private Long id;

    private Long metricMetaId;

    private String name;

    private OcpAppType appType;

    private OcpAlarmScope scope;
}
