/*
 * Spring Data derives every query here from its method name, and each declared finder is scoped to
 * one user id; single-result finders return an empty Optional when no row matches.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MonitorDashboardRepository extends JpaRepository<MonitorDashboardEntity, Long> {

    Optional<MonitorDashboardEntity> findByIdAndUserId(Long id, Long userId);

    Optional<MonitorDashboardEntity> findByUserIdAndUid(Long userId, String uid);

    Optional<MonitorDashboardEntity> findByUserIdAndTitle(Long userId, String title);

    List<MonitorDashboardEntity> findByUserId(Long userId);

    /**
     * The user's dashboards placed after the given order.
     */
    List<MonitorDashboardEntity> findByUserIdAndOrderAfter(Long userId, Integer order);

    /**
     * Returns the user's dashboards as overview projections, one page at a time, with page size
     * and sort taken from the pageable.
     */
    Page<MonitorDashboardOverview> findAllDashboardOverviewByUserId(Long userId, Pageable pageable);
}
