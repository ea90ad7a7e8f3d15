package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorMetricItemRepository extends JpaRepository<MonitorMetricItemEntity, Long> {

    List<MonitorMetricItemEntity> findByType(MonitorItemType type);
}
