package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A cluster as listed; serverCount is set on the basic info only.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterInfo extends Cluster {

    private Integer serverCount;
}
