package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A proxy server of a proxy cluster with its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObProxyServerMetrics {

    private Long id;

    /**
     * The proxy cluster's id and name; the id is the key of MetricsOverview's server map.
     */
    private Long clusterId;

    private String clusterName;

    private String ip;

    private ObproxyServerStatus status;

    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
