/*
 * Lists hosts by their status text.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HostRepository extends JpaRepository<HostEntity, Long> {

    /**
     * Compares the text exactly, so pass a stored spelling such as a HostStatus name.
     */
    List<HostEntity> findByStatus(String status);
}
