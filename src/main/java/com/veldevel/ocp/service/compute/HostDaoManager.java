package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads hosts from metadb.
 */
@Component
public class HostDaoManager {

    /**
     * The status of a host whose agent is up and takes configs.
     */
    public static final String AVAILABLE_STATUS = "ONLINE";

    @Autowired
    private HostRepository hostRepository;

    public List<HostEntity> findAvailableHosts() {
        return hostRepository.findByStatus(AVAILABLE_STATUS);
    }
}
