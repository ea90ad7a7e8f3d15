package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A proxy cluster with its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObProxyClusterMetrics {

    private Long id;

    private String name;

    private ObproxyClusterStatus status;

    /**
     * Untyped keys and values; readers cast each value by its metric name.
     */
    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
