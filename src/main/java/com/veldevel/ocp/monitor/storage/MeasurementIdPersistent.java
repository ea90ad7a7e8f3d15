/*
 * Maps measurement names to numeric ids in the async_compute_metric_measurement table: lookup of
 * an id by name, upsert of a name and id pair, and paging through all pairs in id order.
 */
package com.veldevel.ocp.monitor.storage;

import com.veldevel.ocp.monitor.entity.MeasurementKeyId;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class MeasurementIdPersistent {
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Returns the first matching id, or null when no row has this measurement; a null or empty
     * name is rejected before querying.
     */
    public Long queryMeasurementId(String measurement) {
        Validate.notEmpty(measurement, "measurement is null or empty");
        String sql = "select measurement_id from `async_compute_metric_measurement` where measurement = ?";
        List<Long> ids = monitorJdbcTemplate.queryForList(sql, new Object[] {measurement}, Long.class);
        return CollectionUtils.isEmpty(ids) ? null : ids.get(0);
    }

    public int replaceMeasurement(String measurement, Long measurementId) {
        Validate.notEmpty(measurement, "recordKey is null or empty");
        // REPLACE overwrites any existing row that clashes on a key, so calling this again with
        // the same pair leaves one row.
        String sql = "replace into `async_compute_metric_measurement` (`measurement_id`,`measurement`) values (?, ?)";
        return monitorJdbcTemplate.update(sql, measurementId, measurement);
    }

    /**
     * Keyset paging: pass the largest id of the previous page; for example, id 500 with limit 100
     * returns at most 100 pairs with ids above 500 in ascending order. Both values, and a
     * query-timeout hint, are formatted straight into the SQL text.
     */
    public List<MeasurementKeyId> fetchAfterId(long measurementId, int limit) {
        String sql = String
            .format("SELECT /*+ QUERY_TIMEOUT(%d) */ `measurement_id`,`measurement` FROM `async_compute_metric_measurement` "
                    + "WHERE measurement_id > %d ORDER BY measurement_id LIMIT %d",
                100000000L, measurementId, limit);
        return monitorJdbcTemplate.query(sql, new BeanPropertyRowMapper<>(MeasurementKeyId.class));
    }
}
