/*
 * Finds metric metas by class, group, key, name or dimension, lists the alarmable ones, and
 * removes metas by class, group and key.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MetricMetaRepository extends JpaRepository<MetricMetaEntity, Long> {

    /**
     * JPQL over the entity, so alarmEnabled names the field, not the column.
     */
    @Query("SELECT m FROM MetricMetaEntity m WHERE m.alarmEnabled = true")
    List<MetricMetaEntity> allAlarmEnabledMetricMetas();

    /**
     * Class, group, key and dimension are unique together, so at most one meta matches.
     */
    Optional<MetricMetaEntity> findByClassNameAndGroupNameAndKeyAndDimension(String className, String groupName,
            String key, MetricDimension dimension);

    Optional<MetricMetaEntity> findByClassNameAndGroupNameAndNameAndDimension(String className, String groupName,
            String name, MetricDimension dimension);

    List<MetricMetaEntity> findByGroupNameAndClassNameAndDimension(String groupName, String className,
            MetricDimension dimension);

    List<MetricMetaEntity> findByGroupNameAndClassName(String groupName, String className);

    /**
     * Spans every class that has a group of this name.
     */
    List<MetricMetaEntity> findByGroupName(String groupName);

    /**
     * A key may recur across classes and groups, so several metas can match.
     */
    List<MetricMetaEntity> findByKey(String key);

    /**
     * Returns how many metas were deleted.
     */
    @Transactional
    int deleteByClassNameAndGroupNameAndKey(String className, String groupName, String key);
}
