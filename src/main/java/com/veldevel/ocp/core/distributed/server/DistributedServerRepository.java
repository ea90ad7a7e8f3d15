/*
 * Stores node rows: LocalServer writes them on each beat and DistributedServerManager reads them.
 */
package com.veldevel.ocp.core.distributed.server;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DistributedServerRepository extends JpaRepository<DistributedServer, Long> {

    Optional<DistributedServer> findByIpAndPort(String ip, Integer port);

    /**
     * Rows whose last beat is at or after the cutoff, by ascending id.
     */
    List<DistributedServer> findByLastBeatMsGreaterThanEqualOrderById(Long lastBeatMs);
}
