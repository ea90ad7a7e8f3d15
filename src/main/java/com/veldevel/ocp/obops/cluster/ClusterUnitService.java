package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.obops.cluster.param.ListUnitParam;
import com.veldevel.ocp.obops.resource.model.UnitInfo;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the units of a cluster from the cluster.
 */
@Service
public class ClusterUnitService {

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;

    /**
     * The units of the cluster by unit id, only those of the param's tenant (its metadb id) when it
     * names one; none when that tenant is unknown.
     */
    public List<UnitInfo> listUnitInfo(Long clusterId, ListUnitParam param) {
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId);
        Map<Long, ObUnitConfig> configs = obOperator.resource().listUnitConfig().stream()
                .collect(Collectors.toMap(ObUnitConfig::getUnitConfigId, Function.identity()));
        Long obTenantId = param.getTenantId() == null ? null
                : obTenantOverviewRepository.findById(param.getTenantId()).map(ObTenantOverview::getObTenantId)
                        .orElse(-1L);
        return obOperator.resource().listAllUnits().stream()
                .filter(unit -> obTenantId == null || Objects.equals(obTenantId, unit.getTenantId()))
                .map(unit -> {
                    UnitInfo info = new UnitInfo();
                    info.setObUnitId(unit.getUnitId());
                    info.setTenantName(unit.getTenantName());
                    info.setSvrIp(unit.getSvrIp());
                    info.setStatus(unit.getStatus());
                    ObUnitConfig obUnitConfig = configs.get(unit.getUnitConfigId());
                    if (obUnitConfig != null) {
                        UnitConfig config = new UnitConfig();
                        config.setName(obUnitConfig.getName());
                        config.setMaxCpuCoreCount(obUnitConfig.getMaxCpu());
                        config.setMaxMemoryByte(obUnitConfig.getMaxMemory());
                        info.setUnitConfig(config);
                    }
                    return info;
                })
                .collect(Collectors.toList());
    }
}
