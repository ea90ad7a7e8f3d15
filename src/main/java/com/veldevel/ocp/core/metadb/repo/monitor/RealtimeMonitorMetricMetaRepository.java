/*
 * Pages through realtime monitor metric metas whose scope is one of the given scopes.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RealtimeMonitorMetricMetaRepository extends JpaRepository<RealtimeMonitorMetricMetaEntity, Long> {

    /**
     * Page size and sort come from the pageable; the page also carries the total match count.
     */
    Page<RealtimeMonitorMetricMetaEntity> findByScopeIn(Collection<RealtimeMonitorMetricScope> scopes,
            Pageable pageable);
}
