package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host of the cluster's servers (with their zone) or of its proxy servers (with their proxy cluster), with its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostMetrics {

    private Long id;

    /**
     * The zone or the proxy cluster fields are set by the kind of host, so readers check for null.
     */
    private String zoneName;

    private Long obproxyClusterId;

    private String obproxyClusterName;

    private String ip;

    private HostStatus status;

    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
