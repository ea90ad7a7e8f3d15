package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.entity.MetricDataEntity;

import java.util.List;

/**
 * A metric data store that is also written.
 */
public interface IMetricDataDao extends IIntervalMetricDataStore {

    /**
     * Rows carry timestamps in seconds, as MetricDataEntity holds them.
     */
    int write(List<MetricDataEntity> rows);

    int writeAndUpdate(List<MetricDataEntity> rows);
}
