/*
 * Finds metric classes by scope and type, or by key.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MetricClassRepository extends JpaRepository<MetricClassEntity, Long> {

    /**
     * Paged as the Pageable asks.
     */
    Page<MetricClassEntity> findByScopeAndType(MetricScope scope, MetricType type, Pageable pageable);

    /**
     * Keys are unique, so at most one class matches.
     */
    Optional<MetricClassEntity> findByKey(String key);
}
