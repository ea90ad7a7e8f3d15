package com.veldevel.ocp.alarm.model;

/**
 * An alarmable metric, as its creation answers it; its caller reads nothing of it.
 */
public class OcpAlarmMetricMeta {
}
