/*
 * Removes alarm metrics by name.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AlarmMetricRepository extends JpaRepository<AlarmMetricEntity, Long> {

    /**
     * Returns how many rows matched and were removed, 0 when none.
     */
    @Transactional
    int deleteByName(String name);
}
