/*
 * Reads and writes scalar metric points, made of a series id, a timestamp and a double value, in
 * one table whose name is fixed at construction, so one class serves several tables. Writes drop
 * entries whose value is null or NaN and send the rest as one JDBC batch. Reads split the series
 * id list into chunks of scanBatchSize, run one IN query per chunk through the named-parameter
 * template and merge each chunk's rows, grouped by series id, into a single map. SQL text comes
 * from package-visible builder methods that take the table name.
 */
package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.core.util.JdbcTemplateUtils;
import com.veldevel.ocp.monitor.IMetricDataDao;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@Slf4j
public class MetricDataDao implements IMetricDataDao {

    private final JdbcTemplate monitorJdbcTemplate;

    private final NamedParameterJdbcTemplate monitorNamedJdbcTemplate;

    private final String tableName;

    /**
     * Number of series ids placed in one IN list per query; ListUtils.partition requires it to be
     * positive.
     */
    private int scanBatchSize;

    public MetricDataDao(String tableName, JdbcTemplate monitorJdbcTemplate,
            NamedParameterJdbcTemplate monitorNamedJdbcTemplate,
            int scanBatchSize) {
        this.tableName = tableName;
        this.monitorJdbcTemplate = monitorJdbcTemplate;
        this.monitorNamedJdbcTemplate = monitorNamedJdbcTemplate;
        this.scanBatchSize = scanBatchSize;
    }

    @Override
    public int write(List<MetricDataEntity> rows) {
        Validate.notEmpty(rows, "rows is null or empty");

        String sql = getWriteSql(tableName);

        List<Object[]> batchArgs = new ArrayList<>(rows.size());
        rows.forEach(node -> {
            // Null and NaN values are filtered out before binding, so the returned count can be
            // lower than rows.size(); three rows with one NaN produce a batch of two.
            if (node.getValue() != null && !node.getValue().isNaN()) {
                batchArgs.add(new Object[] {node.getSeriesId(), node.getTimestamp(), node.getValue()});
            }
        });
        int[] argTypes = new int[] {Types.BIGINT, Types.BIGINT, Types.DOUBLE};
        int[] affectRows = monitorJdbcTemplate.batchUpdate(sql, batchArgs, argTypes);
        return JdbcTemplateUtils.batchInsertAffectRows(affectRows);
    }

    @Override
    public int writeAndUpdate(List<MetricDataEntity> rows) {
        Validate.notEmpty(rows, "rows is null or empty");

        String sql = getWriteAndUpdateSql(tableName);

        List<Object[]> batchArgs = new ArrayList<>(rows.size());
        rows.forEach(node -> {
            if (node.getValue() != null && !node.getValue().isNaN()) {
                batchArgs.add(new Object[] {node.getSeriesId(), node.getTimestamp(), node.getValue(), node.getValue()});
            }
        });
        int[] argTypes = new int[] {Types.BIGINT, Types.BIGINT, Types.DOUBLE, Types.DOUBLE};
        int[] affectRows = monitorJdbcTemplate.batchUpdate(sql, batchArgs, argTypes);
        return JdbcTemplateUtils.batchInsertAffectRows(affectRows);
    }

    @Override
    public Map<Long, List<MetricDataEntity>> scan(
            List<Long> seriesIds, Long startTime, Long endTime) {
        Validate.notEmpty(seriesIds, "seriesIds is null or empty");
        Validate.notNull(startTime, "startTime is null");
        Validate.notNull(endTime, "endTime is null");

        String sql = getScanSql(tableName);

        Map<Long, List<MetricDataEntity>> resultMap = new HashMap<>();
        List<List<Long>> partitions = ListUtils.partition(seriesIds, this.scanBatchSize);
        partitions.forEach(partition -> {
            MapSqlParameterSource parameters = new MapSqlParameterSource();
            parameters.addValue("seriesIds", partition);
            parameters.addValue("startTime", startTime);
            parameters.addValue("endTime", endTime);

            List<MetricDataEntity> rows = monitorNamedJdbcTemplate.query(sql, parameters,
                    new BeanPropertyRowMapper<>(MetricDataEntity.class));
            // Chunk results are merged with putAll; an id repeated in the input and landing in two
            // chunks ends up with the later chunk's list.
            resultMap.putAll(rows.stream().collect(
                    Collectors.groupingBy(MetricDataEntity::getSeriesId)));
        });

        return resultMap;
    }

    @Override
    public Map<Long, List<MetricDataEntity>> batchQuery(List<Long> seriesIds, List<Long> timestamps) {
        Validate.notEmpty(seriesIds, "seriesIds is null or empty");
        Validate.notEmpty(timestamps, "timestamps is null or empty");

        String sql = getBatchQuerySql(tableName);

        Map<Long, List<MetricDataEntity>> resultMap = new HashMap<>();
        List<List<Long>> partitions = ListUtils.partition(seriesIds, this.scanBatchSize);
        partitions.forEach(partition -> {
            MapSqlParameterSource parameters = new MapSqlParameterSource();
            parameters.addValue("seriesIds", partition);
            parameters.addValue("timestamps", timestamps);
            List<MetricDataEntity> rows = monitorNamedJdbcTemplate.query(sql, parameters,
                    new BeanPropertyRowMapper<>(MetricDataEntity.class));
            resultMap.putAll(rows.stream().collect(
                    Collectors.groupingBy(MetricDataEntity::getSeriesId)));
        });
        return resultMap;
    }

    String getWriteAndUpdateSql(String tableName) {
        return String.format(
                "INSERT INTO `%s` (`series_id`, `timestamp`, `value`) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE "
                        + "`value` = ?", tableName);
    }

    String getWriteSql(String tableName) {
        return String.format("INSERT IGNORE INTO `%s` (`series_id`, `timestamp`, `value`) VALUES (?, ?, ?)",
                tableName);
    }

    String getScanSql(String tableName) {
        // Rows are ordered by series id only, so the timestamp order within one series list is not
        // set by this query.
        String sql = "SELECT `series_id`, `timestamp`, `value` FROM `%s` WHERE series_id IN (:seriesIds) "
                + "AND timestamp >= :startTime AND timestamp <= :endTime ORDER BY series_id";
        return String.format(sql, tableName);
    }

    String getBatchQuerySql(String tableName) {
        // Sorted by series and then timestamp, so each grouped list comes back in time order.
        String sql = "SELECT `series_id`, `timestamp`, `value` FROM `%s` WHERE series_id IN (:seriesIds) "
                + "AND `timestamp` IN (:timestamps) ORDER BY series_id, `timestamp`";
        return String.format(sql, tableName);
    }

}
