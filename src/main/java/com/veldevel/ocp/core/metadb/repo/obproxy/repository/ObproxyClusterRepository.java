/*
 * Reads proxy clusters: all their ids, or those connecting to a named database cluster, each
 * loaded with its servers.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {

    @Query("select c.id from ObproxyClusterEntity c")
    List<Long> findAllIds();

    /**
     * Exact name match; no match gives an empty list.
     */
    List<ObproxyClusterEntity> findByConnectableObclusterName(String connectableObclusterName);
}
