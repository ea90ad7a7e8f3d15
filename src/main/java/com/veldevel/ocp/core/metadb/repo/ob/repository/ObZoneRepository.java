/*
 * Lists one cluster's zones in ascending id order; an unknown cluster or one without zones gives
 * an empty list.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObZoneRepository extends JpaRepository<ObZoneEntity, Long> {

    List<ObZoneEntity> findByClusterIdOrderById(Long clusterId);
}
