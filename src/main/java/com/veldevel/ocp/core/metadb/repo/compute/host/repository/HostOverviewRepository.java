/*
 * Looks up host overviews by id list or by address.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface HostOverviewRepository extends JpaRepository<HostOverviewEntity, Long> {

    /**
     * Selects ids only, so no host or VPC is loaded.
     */
    @Query("select h.id from HostOverviewEntity h")
    List<Long> findAllIds();

    /**
     * Hosts may share an address; the lowest id wins, and the result is empty when none matches.
     */
    Optional<HostOverviewEntity> findFirstByInnerIpAddressOrderById(String innerIpAddress);
}
