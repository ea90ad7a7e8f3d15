package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.monitor.model.storage.ValueNode;

import java.util.List;
import java.util.Map;

/**
 * Storage for rolled-up value nodes. The multi-series scans return points keyed by series id.
 */
public interface IRollupMetricDataDao {

    int write(List<ValueNode> nodeList);

    /**
     * Scan data from db.
     *
     * @param recordId recordId
     * @param startTime query start time
     * @param endTime query end time
     * @return points of the record
     */
    List<ValueNode> scan(Long recordId, Long startTime, Long endTime);

    Map<Long, List<ValueNode>> scan(List<Long> seriesId, Long startTime, Long endTime);

    /**
     * Takes only an end time, so the lower bound is left to the implementation.
     */
    Map<Long, List<ValueNode>> scan(List<Long> seriesId, Long endTime);

    Long getMaxSeriesIdByTimestamp(long timestamp);

    List<Long> getDistinctSeriesIds(List<Long> metaIds);

}
