/*
 * Reads aggregate server data: per-cluster counts built as Pair objects by a JPQL constructor
 * expression, and the ids of servers in chosen clusters.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ObServerOverviewRepository extends JpaRepository<ObServerOverview, Long> {

    /**
     * (cluster id, number of servers) of each cluster with servers.
     */
    @Query("select new com.veldevel.ocp.common.lang.Pair(s.clusterId, count(s)) from ObServerOverview s"
            + " group by s.clusterId order by s.clusterId")
    List<Pair<Long, Long>> countByClusterId();

    /**
     * Ascending ids of servers in any given cluster; for example, servers 5 and 3 in cluster 1 and
     * server 7 in cluster 2 give [3, 5, 7] for {1, 2}.
     */
    @Query("select s.id from ObServerOverview s where s.clusterId in :clusterIds order by s.id")
    List<Long> findAllIdsByClusterIds(@Param("clusterIds") Collection<Long> clusterIds);
}
