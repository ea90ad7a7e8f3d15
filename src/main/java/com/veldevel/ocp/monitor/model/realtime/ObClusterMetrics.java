package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A cluster with its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterMetrics {

    private Long id;

    private String name;

    private Long obClusterId;

    private ObClusterStatus status;

    /**
     * Keys are metric names; values are untyped, so readers cast them.
     */
    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
