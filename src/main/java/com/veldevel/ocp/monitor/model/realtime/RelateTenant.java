/*
 * Links a unit to its tenant's id and name and to the cluster id, built through Lombok's builder.
 */
package com.veldevel.ocp.monitor.model.realtime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tenant a unit belongs to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelateTenant {

    private Long tenantId;

    private String tenantName;

    private Long clusterId;
}
