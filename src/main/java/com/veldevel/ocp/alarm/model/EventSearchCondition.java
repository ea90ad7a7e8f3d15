package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Which alarms to find: of the app type and scope, with one of the levels, on one of the targets.
 */
@Data
@Builder
public class EventSearchCondition {

    private OcpAppType appType;

    private OcpAlarmScope scope;

    /**
     * Matched as a set: an alarm passes with any one of these levels.
     */
    private List<Integer> levels;

    private List<String> alarmTargets;
}
