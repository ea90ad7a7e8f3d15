/*
 * Reads expression templates kept per collect item feature; the one query returns only the
 * template strings of a feature, not whole entities, and an empty list when the feature has none.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorMetricExprTemplateRepository extends JpaRepository<MonitorMetricExprTemplateEntity, Long> {

    /**
     * The templates of the feature, in the order they were saved.
     */
    @Query("SELECT t.template FROM MonitorMetricExprTemplateEntity t WHERE t.feature = ?1 ORDER BY t.id")
    List<String> findTemplatesByFeature(CollectItemFeature feature);
}
