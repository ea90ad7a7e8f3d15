/*
 * Reads tenants of managed clusters: all tenants of one cluster, and tenant counts per cluster
 * built as Pair objects, with clusters that have no tenants left out.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ObTenantOverviewRepository extends JpaRepository<ObTenantOverview, Long> {

    /**
     * Empty when no tenant has that cluster id; the order is not fixed.
     */
    List<ObTenantOverview> findByClusterId(Long clusterId);

    /**
     * (cluster id, number of tenants) of each cluster with tenants.
     */
    @Query("select new com.veldevel.ocp.common.lang.Pair(t.clusterId, count(t)) from ObTenantOverview t"
            + " group by t.clusterId order by t.clusterId")
    List<Pair<Long, Long>> countByClusterId();
}
