package com.veldevel.ocp.alarm;

import java.util.List;

/**
 * Alarm rules.
 */
public interface IOcpAlarmRuleService {

    /**
     * Removes the alarm rules of these alarm types.
     */
    void delete(List<String> alarmTypes);
}
