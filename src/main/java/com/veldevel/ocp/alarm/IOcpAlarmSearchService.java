package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Finds alarms.
 */
public interface IOcpAlarmSearchService {

    /**
     * The active alarms meeting the condition, by id.
     */
    Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable);
}
