/*
 * Fetches agent credentials for a batch of hosts.
 */
package com.veldevel.ocp.core.metadb.repo.credential.repository;

import com.veldevel.ocp.core.metadb.repo.credential.entity.AgentCredentialEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AgentCredentialRepository extends JpaRepository<AgentCredentialEntity, Long> {

    /**
     * Hosts with no row are simply absent; a host with several rows yields each of them.
     */
    List<AgentCredentialEntity> findByHostIdIn(Collection<Long> hostIds);
}
