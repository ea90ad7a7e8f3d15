/*
 * Pages active alarms of one app and scope.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAlarmRepository extends JpaRepository<OcpAlarmEntity, Long> {

    /**
     * Filters on active = true, equal app type and scope, level in levels and target in targets,
     * ordered by ascending id; returning a Page also runs a count query.
     */
    Page<OcpAlarmEntity> findByActiveTrueAndAppTypeAndScopeAndLevelInAndTargetInOrderById(OcpAppType appType,
            OcpAlarmScope scope, Collection<Integer> levels, Collection<String> targets, Pageable pageable);
}
