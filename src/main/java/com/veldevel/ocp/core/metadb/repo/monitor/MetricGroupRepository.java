/*
 * Queries metric groups by class, by type and keys, or by Specification criteria.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface MetricGroupRepository extends JpaRepository<MetricGroupEntity, Long>,
        JpaSpecificationExecutor<MetricGroupEntity> {

    List<MetricGroupEntity> findByClassName(String className);

    /**
     * Keys match only groups of that type; a key absent from the table adds nothing.
     */
    List<MetricGroupEntity> findByTypeAndKeyIn(MonitorItemType type, Collection<String> keys);
}
