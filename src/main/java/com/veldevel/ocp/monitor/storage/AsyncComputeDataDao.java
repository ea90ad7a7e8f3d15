/*
 * Stores and reads ValueNode series in the metric_data_async table, where each row holds one
 * node's value array as a byte blob keyed by record id, start timestamp, interval and measurement
 * id. Writes encode each node's doubles into bytes through the shared converter and send all rows
 * as one JDBC batch. Reads map rows with BeanPropertyRowMapper and decode each blob back into
 * doubles through convert. Single-row lookups and writes use the plain template, while
 * multi-record scans use the named-parameter template so a list of ids can expand into an IN
 * clause.
 */
package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.common.encode.Converter;
import com.veldevel.ocp.common.encode.DoubleArrayToByteArrayConverter;
import com.veldevel.ocp.core.util.JdbcTemplateUtils;
import com.veldevel.ocp.monitor.entity.AsyncValueNodePersistentRow;
import com.veldevel.ocp.monitor.model.storage.ValueNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class AsyncComputeDataDao {
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    @Autowired
    @Qualifier("monitorNamedJdbcTemplate")
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    /**
     * convertToRight turns a double[] into bytes for writes and convertToLeft reverses it in
     * convert; one instance is shared by every method here.
     */
    private Converter<double[], byte[]> double2ByteConverter = new DoubleArrayToByteArrayConverter();

    private static final String tableName = "metric_data_async";

    /**
     * A null or empty list is rejected by Validate before any SQL runs; the per-row results of the
     * batch are reduced to one count by JdbcTemplateUtils.batchInsertAffectRows.
     */
    public int write(List<ValueNode> nodeList) {
        Validate.notEmpty(nodeList, "nodeList is null or empty");
        String sql = String.format("INSERT INTO `%s` (`record_id`, `timestamp`, `data`, `interval`,"
                + "`measurement_id`) VALUES (?, ?, ?, ?, ?)", tableName);
        String replaceSql = String.format("REPLACE INTO `%s` (`record_id`, `timestamp`, "
                + "`data`, `interval`,`measurement_id`) VALUES (?, ?, ?, ?, ?)", tableName);
        List<Object[]> batchArgs = new ArrayList<>(nodeList.size());
        nodeList.forEach(node -> {
            byte[] bytes = double2ByteConverter.convertToRight(node.getValues());
            // The record_id column receives the node's series id, and the argument order must
            // match both the column list and argTypes.
            batchArgs.add(new Object[] {node.getSeriesId(), node.getEpochSecondStart(),
                    bytes, node.getInterval(), node.getMeasurementId()});
        });
        int[] argTypes = new int[]{Types.BIGINT, Types.BIGINT, Types.BINARY, Types.INTEGER, Types.VARCHAR};
        int[] affectRows;
        // If the plain INSERT batch fails with any DataAccessException, such as a duplicate key,
        // only the message is logged and the whole batch is sent again as REPLACE INTO, so rows
        // with the same key are replaced; a failure of that second batch reaches the caller.
        try {
            affectRows = jdbcTemplate.batchUpdate(sql, batchArgs, argTypes);
        } catch (DataAccessException e) {
            log.error("Archive node list to table {} error, e = {}", tableName, e.getMessage());
            affectRows = jdbcTemplate.batchUpdate(replaceSql, batchArgs, argTypes);
        }
        return JdbcTemplateUtils.batchInsertAffectRows(affectRows);
    }

    /**
     * Matches on all four key columns; returns null when no row matches, and otherwise decodes
     * only the first row returned.
     */
    public ValueNode get(long recordId, long timestamp, long interval, long measurementId) {
        String sql = String.format("select `record_id`, `timestamp`, `data`, `interval`,`measurement_id` from `%s` "
                + "where record_id = ? AND timestamp = ? AND `interval` = ? AND measurement_id = ?", tableName);
        List<AsyncValueNodePersistentRow> rows = jdbcTemplate.query(sql,
                new Object[] {recordId, timestamp, interval, measurementId},
                new BeanPropertyRowMapper<>(AsyncValueNodePersistentRow.class));

        if (rows.isEmpty()) {
            return null;
        }
        AsyncValueNodePersistentRow row = rows.get(0);
        return convert(row);
    }

    /**
     * Upsert variant: each row carries the encoded bytes twice, once for the VALUES list and once
     * for the ON DUPLICATE KEY UPDATE clause, so a key clash overwrites only the data column.
     */
    public int writeReplace(List<ValueNode> nodeList) {
        Validate.notEmpty(nodeList, "nodeList is null or empty");
        String sql = String.format("INSERT INTO `%s` (`record_id`, `timestamp`, `data`, `interval`,"
                + "`measurement_id`) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE `data` = ?",
                tableName);
        List<Object[]> batchArgs = new ArrayList<>(nodeList.size());
        nodeList.forEach(node -> {
            byte[] bytes = double2ByteConverter.convertToRight(node.getValues());
            batchArgs.add(new Object[] {node.getSeriesId(), node.getEpochSecondStart(), bytes,
                    node.getInterval(), node.getMeasurementId(), bytes});
        });
        int[] argTypes = new int[] {Types.BIGINT, Types.BIGINT, Types.BINARY, Types.INTEGER, Types.BIGINT, Types.BINARY};
        int[] affectRows = jdbcTemplate.batchUpdate(sql, batchArgs, argTypes);
        return JdbcTemplateUtils.batchInsertAffectRows(affectRows);
    }

    /**
     * Single-id form of the list scan; the result map is keyed by series id, so a record with no
     * rows in range yields an empty list instead of null.
     */
    public List<ValueNode> scan(Long recordId, Long startTime, Long endTime, Long interval) {
        Map<Long, List<ValueNode>> scans = scan(Collections.singletonList(recordId), startTime, endTime, interval);
        List<ValueNode> nodes = scans.get(recordId);
        return nodes == null ? Collections.emptyList() : nodes;
    }

    public Map<Long, List<ValueNode>> scan(List<Long> recordIds, Long startTime, Long endTime, Long interval) {
        Validate.notEmpty(recordIds, "recordIds is null or empty");
        Validate.notNull(startTime, "startTime is null");
        Validate.notNull(endTime, "endTime is null");
        Validate.notNull(interval, "interval is null");
        // Both time bounds are inclusive and only rows with exactly the given interval match; the
        // statement starts with a read-consistency optimizer hint inside a comment.
        String sql = String.format("SELECT /*+ READ_CONSISTENCY(WEAK) */ `record_id`, `timestamp`, `data`, "
                + "`interval`,`measurement_id` FROM `%s` WHERE record_id IN (:recordIds) and timestamp >= :startTime "
                + "and timestamp <= :endTime and `interval` = :interval ORDER BY record_id",
                tableName);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("recordIds", recordIds);
        parameters.addValue("startTime", startTime);
        parameters.addValue("endTime", endTime);
        parameters.addValue("interval", interval);
        return mapToValueNodes(sql, parameters);
    }

    /**
     * Runs the named query, decodes each row, then groups the nodes by series id; groupingBy keeps
     * row order within each list, and ids that returned no rows get no map entry.
     */
    private Map<Long, List<ValueNode>> mapToValueNodes(String sql, MapSqlParameterSource parameters) {
        List<AsyncValueNodePersistentRow> rows = namedJdbcTemplate
                .query(sql, parameters, new BeanPropertyRowMapper<>(AsyncValueNodePersistentRow.class));
        List<ValueNode> nodes = converts(rows);
        return nodes.stream().collect(Collectors.groupingBy(ValueNode::getSeriesId));
    }

    private List<ValueNode> converts(List<AsyncValueNodePersistentRow> rows) {
        return rows.stream().map(this::convert).collect(Collectors.toList());
    }

    private ValueNode convert(AsyncValueNodePersistentRow row) {
        // The record id read from the row becomes the node's series id, mirroring how write stores
        // the series id into record_id.
        double[] values = double2ByteConverter.convertToLeft(row.getData());
        return new ValueNode(row.getRecordId(), row.getTimestamp(), values, row.getInterval(),
                row.getMeasurementId());
    }
}
