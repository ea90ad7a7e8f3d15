/*
 * Deletes alarm rules in bulk: every rule whose alarm type is one of the given types goes in a
 * single repository call.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRuleRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmRuleServiceImpl implements IOcpAlarmRuleService {

    @Autowired
    private AlarmRuleRepository alarmRuleRepository;

    @Override
    public void delete(List<String> alarmTypes) {
        alarmRuleRepository.deleteByAlarmTypeIn(alarmTypes);
    }
}
