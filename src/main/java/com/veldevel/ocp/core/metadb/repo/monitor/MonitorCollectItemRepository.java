/*
 * Fetches collect items by names or Specification criteria and removes them by type and name.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorCollectItemRepository extends JpaRepository<MonitorCollectItemEntity, Long>,
        JpaSpecificationExecutor<MonitorCollectItemEntity> {

    List<MonitorCollectItemEntity> findByNameIn(Collection<String> names);

    /**
     * Only items of the given type are removed, even when another type shares a name.
     */
    void deleteByTypeAndNameIn(MonitorItemType type, Collection<String> names);
}
