package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A unit (a tenant's resources on one server) with its config, tenant and realtime metrics (metric name to data).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnitMetrics {

    private Long id;

    private String serverIp;

    private String status;

    private RealtimeUnitConfig unitConfig;

    private Map<Object, Object> metrics;

    /**
     * The unit's tenant; RelateUnit carries the same tenant id and name as flat fields.
     */
    private RelateTenant relateTenant;
}
