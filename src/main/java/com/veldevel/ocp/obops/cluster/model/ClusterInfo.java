package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A cluster as listed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterInfo extends Cluster {
}
