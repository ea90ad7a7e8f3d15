/*
 * Queries the ob_cluster table through its overview entity: paging by status, listing all ids, and
 * finding clusters by own id and name, where a null filter is skipped.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {

    /**
     * Clusters whose status is in the given set, one page at a time, with the total count.
     */
    Page<ObClusterOverviewEntity> findByStatusIn(Collection<ObClusterStatus> statuses, Pageable pageable);

    /**
     * Only the ids, and with no ORDER BY their order is not fixed.
     */
    @Query("select c.id from ObClusterOverviewEntity c")
    List<Long> findAllIds();

    /**
     * Clusters with this own id and name, in id order; a null argument matches any value.
     */
    @Query("select c from ObClusterOverviewEntity c where (:obClusterId is null or c.obClusterId = :obClusterId)"
            + " and (:name is null or c.name = :name) order by c.id")
    List<ObClusterOverviewEntity> findByObClusterIdAndName(@Param("obClusterId") Long obClusterId,
            @Param("name") String name);
}
