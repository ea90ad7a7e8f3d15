package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Which clusters to list: those in one of the statuses, or all when none is given.
 */
@Data
@Builder
public class ListClusterParam {

    private List<ObClusterStatus> statuses;
}
