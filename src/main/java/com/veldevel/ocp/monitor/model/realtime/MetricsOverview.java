package com.veldevel.ocp.monitor.model.realtime;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Everything of one cluster with its realtime metrics: proxy servers by proxy cluster id, units by tenant id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricsOverview {

    private ObClusterMetrics obClusterMetrics;

    private List<ObZoneMetrics> obZoneMetricsList;

    private List<ObServerMetrics> obServerMetricsList;

    private List<ObProxyClusterMetrics> obProxyClusterMetricsList;

    private Map<Long, List<ObProxyServerMetrics>> obProxyServerMetricsMap;

    private List<ObTenantMetrics> obTenantMetricsList;

    /**
     * Units are looked up by tenant id, so each ObTenantMetrics finds its units under its own id.
     */
    private Map<Long, List<UnitMetrics>> unitMetricsMap;

    private List<HostMetrics> hostMetricsList;
}
