package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reads the state of proxy clusters.
 */
public final class ObproxyOperationHelper {

    private ObproxyOperationHelper() {
    }

    /**
     * RUNNING when the cluster has servers and every one runs; ABNORMAL otherwise.
     */
    public static ObproxyClusterStatus getObProxyClusterStatus(ObproxyClusterEntity cluster) {
        boolean running = CollectionUtils.isNotEmpty(cluster.getServers()) && cluster.getServers().stream()
                .allMatch(server -> server.getStatus() == ObproxyServerStatus.RUNNING);
        return running ? ObproxyClusterStatus.RUNNING : ObproxyClusterStatus.ABNORMAL;
    }
}
