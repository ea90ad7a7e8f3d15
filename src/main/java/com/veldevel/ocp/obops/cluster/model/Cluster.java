package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.List;

import lombok.Data;

/**
 * A database cluster with its zones.
 */
@Data
public class Cluster {

    private Long id;

    private String name;

    private String obVersion;

    private ObClusterStatus status;

    private List<Zone> zones;
}
