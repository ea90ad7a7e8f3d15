/*
 * Reads proxy servers: counts per proxy cluster as Pair objects, ids of servers in chosen
 * clusters, and one cluster's servers in id order. Each loaded server entity also loads its
 * cluster through the many-to-one mapping.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {

    /**
     * (proxy cluster id, number of servers) of each proxy cluster with servers.
     */
    @Query("select new com.veldevel.ocp.common.lang.Pair(s.clusterId, count(s)) from ObproxyServerEntity s"
            + " group by s.clusterId order by s.clusterId")
    List<Pair<Long, Long>> countByClusterId();

    /**
     * Ascending ids of servers whose clusterId is among the given ones.
     */
    @Query("select s.id from ObproxyServerEntity s where s.clusterId in :clusterIds order by s.id")
    List<Long> findAllIdByClusterIds(@Param("clusterIds") Collection<Long> clusterIds);

    List<ObproxyServerEntity> findByClusterIdOrderById(Long clusterId);
}
