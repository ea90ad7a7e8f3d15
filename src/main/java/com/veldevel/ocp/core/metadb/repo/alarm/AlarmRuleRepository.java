/*
 * Removes every alarm rule of a set of alarm types in one transaction.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AlarmRuleRepository extends JpaRepository<AlarmRuleEntity, Long> {

    /**
     * Returns the count removed; types with no rules add nothing.
     */
    @Transactional
    int deleteByAlarmTypeIn(Collection<String> alarmTypes);
}
