/*
 * Estimates a quantile from a histogram given as cumulative counts keyed by bucket upper bound.
 * The constructor turns the map into per-bucket counts with lower and upper bounds and sums them
 * into totalCount. histogramQuantile then walks the buckets to the one holding the target rank and
 * interpolates linearly inside it.
 */
package com.veldevel.ocp.monitor.calculate.promql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

public class Quantile {

    // fractionQuantile (fraction)
    private Double quantile;
    private LinkedList<Bucket> histogramBuckets;
    private Double totalCount;

    public Quantile() {

    }

    public Quantile(Double quantile, Map<Double, Double> histogramData) {
        this.quantile = quantile;
        this.histogramBuckets = mapToSortedBuckets(histogramData);
        if (CollectionUtils.isNotEmpty(this.histogramBuckets)) {
            totalCount = histogramBuckets.stream().mapToDouble(Bucket::getCount).sum();
        }
    }

    /**
     * Sorting by upper bound lets each bucket count be the difference from the previous cumulative
     * value, and the first bucket always starts at 0. For example, {1.0=2, 2.0=5} gives [0,1] with
     * 2 and [1,2] with 3.
     */
    public LinkedList<Bucket> mapToSortedBuckets(Map<Double, Double> histogramData) {
        TreeMap<Double, Double> sortedHistogramData = new TreeMap<>(histogramData);
        // 将数据按照le={upper}进行排序
        LinkedList<Bucket> sortedBuckets = new LinkedList<>();
        double preCount = 0D;
        double preUpper = 0D;
        // 将累计由小到大遍历
        for (Map.Entry<Double, Double> entry : sortedHistogramData.entrySet()) {
            // 当前桶上界
            Double le = entry.getKey();
            Double accumulateCount = entry.getValue();
            Bucket bucket = Bucket.builder().count(accumulateCount - preCount).upper(le).lower(preUpper).build();
            sortedBuckets.add(bucket);
            preCount = accumulateCount;
            preUpper = le;
        }
        return sortedBuckets;
    }

    public double histogramQuantile() {
        if (quantile < 0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (quantile > 1) {
            return Double.POSITIVE_INFINITY;
        }
        if (totalCount == null || Double.isNaN(quantile)) {
            return Double.NaN;
        }

        double count = 0;
        double rank = quantile * totalCount;
        Iterator<Bucket> it = histogramBuckets.iterator();
        // Upper quantiles are searched from the top bucket down, with rank measured from the high
        // end. For 0.9 over the buckets above, rank is 0.5, and [1,2] is hit first.
        if (quantile >= 0.5) {
            it = histogramBuckets.descendingIterator();
            rank = (1 - quantile) * totalCount;
        }
        Bucket bucket = null;
        while (it.hasNext()) {
            bucket = it.next();
            if (bucket.count == 0D) {
                continue;
            }
            count += bucket.count;
            if (count >= rank) {
                break;
            }
        }
        // 没有任何桶
        if (bucket == null) {
            return Double.NaN;
        }
        // inner桶，一律设置为Inf上一个桶的上界
        if (bucket.upper == Double.POSITIVE_INFINITY) {
            return bucket.lower;
        }
        // count可能大于totalCount的情况
        if (count > totalCount) {
            count = totalCount;
        }
        // If the buckets run out before the rank is reached, the upper bound of the last visited
        // bucket is returned.
        if (count < rank) {
            return bucket.upper;
        }
        // Turns rank into an offset from the bucket's lower bound. In the 0.9 example, 3 - 0.5 =
        // 2.5, which gives 1 + 1 * 2.5 / 3 ≈ 1.83.
        if (quantile < 0.5) {
            rank = rank - (count - bucket.count);
        } else {
            rank = count - rank;
        }
        return bucket.lower + (bucket.upper - bucket.lower) * (rank / bucket.count);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    private static final class Bucket {
        private Double count;
        private Double upper;
        private Double lower;
    }
}
