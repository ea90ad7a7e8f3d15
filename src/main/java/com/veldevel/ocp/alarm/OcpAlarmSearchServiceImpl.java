/*
 * Pages through the active alarms that match an app type, a scope, a set of levels and a set of
 * targets, ordered by id. Each stored row is turned into an alarm view carrying its id, target,
 * level and labels.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmSearchServiceImpl implements IOcpAlarmSearchService {

    @Autowired
    private OcpAlarmRepository ocpAlarmRepository;

    @Override
    @SuppressWarnings("unchecked")
    public Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable) {
        // The page bounds from pageable apply to the id-ordered result. Page.map keeps the total
        // and page numbers while converting only the content.
        return ocpAlarmRepository.findByActiveTrueAndAppTypeAndScopeAndLevelInAndTargetInOrderById(
                condition.getAppType(), condition.getScope(), condition.getLevels(), condition.getAlarmTargets(),
                pageable).map(entity -> {
                    OcpAlarm alarm = new OcpAlarm();
                    alarm.setId(entity.getId());
                    alarm.setTarget(entity.getTarget());
                    alarm.setLevel(entity.getLevel());
                    // Labels are stored as JSON text. Null or unparseable text becomes null labels
                    // instead of an error, because JsonUtils.fromJson logs and returns null.
                    alarm.setLabels(JsonUtils.fromJson(entity.getLabels(), Map.class));
                    return alarm;
                });
    }
}
