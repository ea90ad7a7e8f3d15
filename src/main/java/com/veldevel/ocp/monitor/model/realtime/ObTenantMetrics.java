package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant with its units, its realtime metrics (metric name to data) and alarm counts by level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantMetrics {

    private Long id;

    private String name;

    private TenantStatus status;

    private List<RelateUnit> relateUnits;

    /**
     * Untyped metric name to data; readers cast each value.
     */
    private Map<Object, Object> metrics;

    private List<RealtimeAlarms> alarms;
}
