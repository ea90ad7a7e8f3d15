package com.veldevel.ocp.core.sharding.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The resources of one type that one consumer holds.
 */
@Data
@Builder
public class ShardingSlice {

    private String type;

    private Long consumerId;

    private List<Long> resourceIds;
}
