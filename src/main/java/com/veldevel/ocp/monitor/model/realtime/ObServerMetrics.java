package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server with the units on it, its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerMetrics {

    private Long id;

    private String zoneName;

    private String ip;

    private ObServerStatus status;

    /**
     * The units on this server; each RelateUnit repeats the serverIp.
     */
    private List<RelateUnit> relateUnits;

    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
