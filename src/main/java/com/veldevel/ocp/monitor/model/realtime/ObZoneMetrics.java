package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A zone with its realtime metrics (metric name to data).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObZoneMetrics {

    private Long id;

    private String name;

    /**
     * A plain string here, unlike the enum status of the other resources.
     */
    private String status;

    private Map<Object, Object> metrics;
}
