package com.veldevel.ocp.core.sharding.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Helpers of sharding strategies.
 */
public class ShardingUtils {

    private ShardingUtils() {
    }

    /**
     * Exactly count buckets; bucket i holds the items whose id modulo count is i, in their order.
     */
    public static <T> List<List<T>> shardingWithIdByMod(List<T> items, Function<T, Long> idOf, int count) {
        List<List<T>> buckets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            buckets.add(new ArrayList<>());
        }
        for (T item : items) {
            buckets.get((int) Math.floorMod(idOf.apply(item), (long) count)).add(item);
        }
        return buckets;
    }
}
