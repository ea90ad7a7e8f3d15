/*
 * Given consumer ids, returns which resources of each type every consumer holds.
 */
package com.veldevel.ocp.core.sharding.strategy;

import com.veldevel.ocp.core.sharding.model.ShardingSlice;

import java.util.List;

/**
 * Splits resources among consumers.
 */
public interface ShardingStrategy {

    List<ShardingSlice> sharding(List<Long> consumerIds);
}
