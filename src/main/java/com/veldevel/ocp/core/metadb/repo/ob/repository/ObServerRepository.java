package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {

    List<ObServerEntity> findByClusterIdOrderById(Long clusterId);
}
