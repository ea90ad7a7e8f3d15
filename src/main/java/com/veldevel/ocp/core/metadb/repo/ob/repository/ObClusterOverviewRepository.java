package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {

    Page<ObClusterOverviewEntity> findByStatusIn(Collection<ObClusterStatus> statuses, Pageable pageable);
}
