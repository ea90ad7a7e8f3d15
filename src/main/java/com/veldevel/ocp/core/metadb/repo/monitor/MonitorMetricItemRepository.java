/*
 * Looks up metric item definitions by metric name and type, with the specification executor for
 * dynamic filters; two queries read a single column of a metric instead of the whole entity.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorMetricItemRepository extends JpaRepository<MonitorMetricItemEntity, Long>,
        JpaSpecificationExecutor<MonitorMetricItemEntity> {

    List<MonitorMetricItemEntity> findByType(MonitorItemType type);

    Optional<MonitorMetricItemEntity> findByMetric(String metric);

    Optional<MonitorMetricItemEntity> findByMetricAndType(String metric, MonitorItemType type);

    /**
     * Native SQL, so the dimension comes back as the stored enum name string; empty when no row
     * has the metric.
     */
    @Query(value = "SELECT `dimension` FROM `monitor_metric_item` WHERE `metric` = ?1", nativeQuery = true)
    Optional<String> findDimensionByMetric(String metric);

    @Query("select m.expr from MonitorMetricItemEntity m where m.metric = ?1")
    Optional<String> findExprByMetric(String metric);
}
