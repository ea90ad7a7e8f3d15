package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads clusters from metadb.
 */
@Component
public class ClusterDaoManager {

    @Autowired
    private ObClusterRepository obClusterRepository;

    /**
     * The cluster with its servers; NotFoundException when there is none.
     */
    public ObClusterEntity nullSafeGetCluster(Long id) {
        return obClusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, id));
    }
}
