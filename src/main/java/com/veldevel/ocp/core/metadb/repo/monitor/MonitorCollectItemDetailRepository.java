/*
 * Reads and removes the SQL details of collect items by item name.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorCollectItemDetailRepository extends JpaRepository<MonitorCollectItemDetailEntity, Long> {

    /**
     * Every detail row of the item, or an empty list when there is none.
     */
    List<MonitorCollectItemDetailEntity> findByName(String name);

    void deleteByNameIn(Collection<String> names);
}
