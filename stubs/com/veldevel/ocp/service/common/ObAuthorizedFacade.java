// Stand-in for the platform's permission service: a signed-in user may read every cluster,
// tenant, proxy cluster and host in metadb; with nobody signed in every call fails.
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.compute.host.model.HostIdentity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.tenant.model.ObTenantIdentity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * What the signed-in user may read.
 */
@Component
public class ObAuthorizedFacade {

    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    public List<ObClusterIdentity> readableClusters() {
        return clusters().stream().map(c -> new ObClusterIdentity(c.getName(), c.getObClusterId()))
                .collect(Collectors.toList());
    }

    public List<Long> readableClusterIds() {
        return clusters().stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
    }

    /**
     * A tenant whose cluster row is missing is left out.
     */
    public List<ObTenantIdentity> readableTenants() {
        Map<Long, ObClusterOverviewEntity> clusters = clusters().stream()
                .collect(Collectors.toMap(ObClusterOverviewEntity::getId, Function.identity()));
        return obTenantOverviewRepository.findAll().stream()
                .filter(t -> clusters.containsKey(t.getClusterId()))
                .map(t -> new ObTenantIdentity(clusters.get(t.getClusterId()).getName(),
                        clusters.get(t.getClusterId()).getObClusterId(), t.getName()))
                .collect(Collectors.toList());
    }

    public List<Long> readableTenantIds() {
        authenticationFacade.currentUserId();
        return obTenantOverviewRepository.findAll().stream().map(ObTenantOverview::getId)
                .collect(Collectors.toList());
    }

    public List<Long> readableObproxyClusterIds() {
        authenticationFacade.currentUserId();
        return obproxyClusterRepository.findAll().stream().map(ObproxyClusterEntity::getId)
                .collect(Collectors.toList());
    }

    public List<HostIdentity> readableHosts() {
        authenticationFacade.currentUserId();
        return hostOverviewRepository.findAll().stream().map(HostOverviewEntity::getInnerIpAddress)
                .map(HostIdentity::new).collect(Collectors.toList());
    }

    private List<ObClusterOverviewEntity> clusters() {
        authenticationFacade.currentUserId();
        return obClusterOverviewRepository.findAll();
    }
}
