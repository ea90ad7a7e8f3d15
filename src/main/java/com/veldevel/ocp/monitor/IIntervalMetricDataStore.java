package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.entity.MetricDataEntity;

import java.util.List;
import java.util.Map;

/**
 * Points of series at one collect interval, keyed by series id.
 */
public interface IIntervalMetricDataStore {

    /**
     * Points of the series between the two times.
     */
    Map<Long, List<MetricDataEntity>> scan(List<Long> seriesIds, Long startTime, Long endTime);

    /**
     * Points of the series at the listed timestamps only.
     */
    Map<Long, List<MetricDataEntity>> batchQuery(List<Long> seriesIds, List<Long> timestamps);
}
