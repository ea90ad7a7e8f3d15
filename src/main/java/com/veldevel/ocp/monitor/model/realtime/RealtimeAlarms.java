package com.veldevel.ocp.monitor.model.realtime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many active alarms of one level a resource has, and which of the requested metrics they
 * were raised on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RealtimeAlarms {

    private Integer alarmLevel;

    /**
     * Boxed; AlarmOverview.countAlarms unboxes it, so it must be set before counting.
     */
    private Integer alarmCount;

    private List<String> relatedMetrics;
}
