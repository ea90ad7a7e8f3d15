/*
 * Ties a unit to its tenant and server; unitConfig may be null, since
 * RealtimeUnitConfig.fromObUnitConfig returns null for a null config.
 */
package com.veldevel.ocp.monitor.model.realtime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A unit of a tenant on a server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelateUnit {

    private Long tenantId;

    private String serverIp;

    private Long unitId;

    private String tenantName;

    private RealtimeUnitConfig unitConfig;
}
