/*
 * Splits metric data between two tables at a fixed cutover value: every write goes to the new
 * table, while reads use the original table, the new table or both, depending on where the
 * requested times fall relative to tableSwitchSecond. Both delegates share the same JDBC templates
 * and scan batch size and differ only in table name. When both tables are read, their results are
 * merged per series id by appending lists.
 */
package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.monitor.IMetricDataDao;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@Slf4j
public class MetricDataDaoProxy implements IMetricDataDao {

    private MetricDataDao originalDao;

    private MetricDataDao newDao;

    /**
     * Timestamps at or below this value are read from the original table, later ones from the new
     * table.
     */
    private final long tableSwitchSecond;

    @Builder
    public MetricDataDaoProxy(
            JdbcTemplate jdbcTemplate,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            String originalTableName,
            String newTableName,
            long tableSwitchSecond,
            int scanBatchSize) {

        this.originalDao = new MetricDataDao(originalTableName, jdbcTemplate, namedParameterJdbcTemplate,
                scanBatchSize);
        this.newDao = new MetricDataDao(newTableName, jdbcTemplate, namedParameterJdbcTemplate, scanBatchSize);
        this.tableSwitchSecond = tableSwitchSecond;
    }

    /**
     * Package-visible setters that replace the delegates built in the constructor.
     */
    void setOriginalDao(MetricDataDao originalDao) {
        this.originalDao = originalDao;
    }

    void setNewDao(MetricDataDao newDao) {
        this.newDao = newDao;
    }

    @Override
    public int write(List<MetricDataEntity> rows) {
        return newDao.write(rows);
    }

    @Override
    public int writeAndUpdate(List<MetricDataEntity> dataList) {
        return newDao.writeAndUpdate(dataList);
    }

    @Override
    public Map<Long, List<MetricDataEntity>> scan(List<Long> seriesIds, Long startTime, Long endTime) {
        // With tableSwitchSecond 1000: range [800, 1000] reads only the original table, [1001,
        // 1200] only the new one, and [900, 1100] reads both, each with the full range.
        if (endTime <= tableSwitchSecond) {
            return originalDao.scan(seriesIds, startTime, endTime);
        }

        Map<Long, List<MetricDataEntity>> result = newDao.scan(seriesIds, startTime, endTime);

        // [startTime, endTime] does not cross historical data
        if (startTime > tableSwitchSecond) {
            return result;
        }

        // [startTime, endTime] crosses historical data
        if (result == null) {
            result = new HashMap<>();
        }

        // Original-table rows are appended after new-table rows in each series list, so a merged
        // list is not in a single time order.
        Map<Long, List<MetricDataEntity>> historicalData = originalDao.scan(seriesIds, startTime, endTime);
        for (Long seriesId : historicalData.keySet()) {
            List<MetricDataEntity> currentNodes = result.computeIfAbsent(seriesId, t -> new ArrayList<>());
            currentNodes.addAll(historicalData.get(seriesId));
        }
        return result;
    }

    @Override
    public Map<Long, List<MetricDataEntity>> batchQuery(List<Long> seriesIds, List<Long> timestamps) {
        // Each timestamp is routed on its own: with cutover 1000, timestamp 1000 goes to the
        // original table and 1001 to the new one. A side with no timestamps is not queried, which
        // keeps MetricDataDao.batchQuery's non-empty check from throwing.
        List<Long> historicalTimestamps = new ArrayList<>();
        List<Long> newTimestamps = new ArrayList<>();
        for (Long timestamp : timestamps) {
            if (timestamp > tableSwitchSecond) {
                newTimestamps.add(timestamp);
            } else {
                historicalTimestamps.add(timestamp);
            }
        }
        Map<Long, List<MetricDataEntity>> result = new HashMap<>();
        if (!historicalTimestamps.isEmpty()) {
            Map<Long, List<MetricDataEntity>> tmpData = originalDao.batchQuery(seriesIds, historicalTimestamps);
            result.putAll(tmpData);
        }
        if (!newTimestamps.isEmpty()) {
            Map<Long, List<MetricDataEntity>> tmpData = newDao.batchQuery(seriesIds, newTimestamps);
            // New-table rows are appended to any original-table list for the same series rather
            // than replacing it.
            for (long seriesId : tmpData.keySet()) {
                List<MetricDataEntity> currentNodes = result.computeIfAbsent(seriesId, t -> new ArrayList<>());
                currentNodes.addAll(tmpData.get(seriesId));
            }
        }
        return result;
    }
}
