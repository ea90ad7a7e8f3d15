package com.veldevel.ocp.alarm.model;

import lombok.Data;

/**
 * A metric meta to make alarmable, with the app and scope its alarms are raised for.
 */
@Data
public class OcpNewAlarmMetric {

    /**
     * Must name an existing metric meta, or creation throws NotFoundException.
     */
    private Long metricMetaId;

    private OcpAppType appType;

    private OcpAlarmScope scope;
}
