/*
 * Splits monitoring work across consumers. sharding runs one split per exporter type and joins the
 * resulting slices. Each slice ties one consumer id to the resource ids of one type that it should
 * watch. Subclasses choose, type by type, whether to weight resources with shardingByCount or to
 * spread plain ids with shardingByMod; both helpers stamp each slice with the type's name.
 */
package com.veldevel.ocp.monitor.sharding;

import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.sharding.registry.ShardingUtils;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;
import com.veldevel.ocp.monitor.constants.ExporterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * The split methods are package-private abstract methods, so implementations must be in this
 * package.
 */
public abstract class AbstractMonitorShardingStrategy implements ShardingStrategy {

    @Override
    public List<ShardingSlice> sharding(List<Long> consumerIds) {
        List<ShardingSlice> shardingSlices = new ArrayList<>();
        // With no consumers there is nothing to assign work to, so a new empty list is returned
        // before any split method runs; shardingByMod relies on this because it has no such check
        // of its own.
        if (CollectionUtils.isEmpty(consumerIds)) {
            return shardingSlices;
        }
        // The result is grouped by type in this fixed order, from OB cluster through log service,
        // whichever subclass is used.
        shardingSlices.addAll(shardingByObCluster(consumerIds));
        shardingSlices.addAll(shardingByObProxyCluster(consumerIds));
        shardingSlices.addAll(shardingByHost(consumerIds));
        shardingSlices.addAll(shardingByInnerExporter(consumerIds));
        shardingSlices.addAll(shardingByLogProxy(consumerIds));
        shardingSlices.addAll(shardingByAgentMonitor(consumerIds));
        shardingSlices.addAll(shardingByOblb(consumerIds));
        shardingSlices.addAll(shardingByObdns(consumerIds));
        shardingSlices.addAll(shardingByLogService(consumerIds));
        return shardingSlices;
    }

    abstract List<ShardingSlice> shardingByLogService(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByObCluster(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByObProxyCluster(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByHost(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByLogProxy(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByInnerExporter(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByAgentMonitor(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByOblb(List<Long> consumerIds);

    abstract List<ShardingSlice> shardingByObdns(List<Long> consumerIds);

    /**
     * based on counts given evenly assign all exporters to instances.
     *
     * @param idCountList pair of (id, count)
     */
    public List<ShardingSlice> shardingByCount(List<Pair<Long, Long>> idCountList,
                                               List<Long> consumerIds,
                                               ExporterType type) {
        // Returns an immutable empty list when there are no resources or no consumers, so the
        // division below never divides by a zero consumer count.
        if (idCountList.isEmpty() || consumerIds.isEmpty()) {
            return Collections.emptyList();
        }
        // This is the integer share each consumer should reach; for example, counts 5, 3, 2, 2
        // over two consumers give 12 / 2 = 6.
        long targetSum = idCountList.stream().mapToLong(Pair::getRight).sum() / consumerIds.size();
        // Sorts the caller's list in place, largest count first, so the list passed in must be
        // modifiable and heavy resources are handed out before light ones.
        idCountList.sort((o1, o2) -> o2.getRight().compareTo(o1.getRight()));
        BiFunction<Integer, List<Pair<Long, Long>>, ShardingSlice> sliceBuilder =
                (idx, resources) -> ShardingSlice.builder().type(type.name()).consumerId(consumerIds.get(idx)).resourceIds(
                        resources.stream().map(Pair::getLeft).collect(Collectors.toList())).build();
        List<ShardingSlice> shardingSlices = new ArrayList<>();
        int i = 0;
        int numConsumers = consumerIds.size();
        int j = 0;
        // Each consumer except the last takes resources in sorted order until its running sum
        // reaches targetSum; with 5, 3, 2, 2 and a target of 6, the first takes 5 (5 < 6) and then
        // 3 (sum 8), leaving 2 and 2.
        while (i < numConsumers && j < idCountList.size()) {
            boolean isLastConsumer = i == numConsumers - 1;
            // The last consumer takes every remaining resource, so nothing is left unassigned when
            // integer division rounded targetSum down.
            if (isLastConsumer) {
                shardingSlices.add(sliceBuilder.apply(i, idCountList.subList(j, idCountList.size())));
                break;
            }
            long currSum = 0;
            int start = j;
            // When the total count is below the consumer count, targetSum is 0 and this loop takes
            // nothing, so every consumer except the last gets an empty slice.
            while (j < idCountList.size() && currSum < targetSum) {
                currSum += idCountList.get(j).getRight();
                j++;
            }
            // If the resources run out here, the outer loop ends and later consumers get no slice
            // of this type; sliceBuilder collects the ids into a new list rather than keeping the
            // subList view.
            shardingSlices.add(sliceBuilder.apply(i, idCountList.subList(start, j)));
            i++;
        }
        return shardingSlices;
    }

    /**
     * Sorts resourceIds in place in ascending order, so the list must be modifiable. It then
     * passes the list and the consumer count to ShardingUtils and gives list i of the result to
     * consumer i, so that call must not return more lists than there are consumers.
     */
    List<ShardingSlice> shardingByMod(List<Long> resourceIds, List<Long> consumerIds, ExporterType type) {
        if (resourceIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<ShardingSlice> shardingSlices = new ArrayList<>();
        resourceIds.sort(Long::compare);
        List<List<Long>> slicesLst = ShardingUtils.shardingWithIdByMod(resourceIds, id -> id, consumerIds.size());
        for (int i = 0; i < slicesLst.size(); i++) {
            shardingSlices.add(
                    ShardingSlice.builder().type(type.name()).consumerId(consumerIds.get(i)).resourceIds(slicesLst.get(i))
                            .build());
        }
        return shardingSlices;
    }
}
