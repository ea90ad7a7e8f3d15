/*
 * Base for tests that run the whole Spring Boot application on a random port against one shared
 * monitor database. Each test starts with empty series and point tables and no q_ items.
 * Subclasses add custom items with item() and write series with write(), which creates the series
 * row first and then hands its points to the DAO qualified secondMetricDataDao. They compare
 * results through values(), whose sorted label text keeps keys stable.
 */
package com.veldevel.ocp.monitor.query;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper;
import com.veldevel.ocp.monitor.model.OcpPrometheusData;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.storage.MetricDataDao;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Series written with JDBC and points through the stores, metric items, results as label text to values.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class LocalStoreTestBase {

    @Autowired
    @Qualifier("secondMetricDataDao")
    protected MetricDataDao secondDao;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    private MonitorMetricItemRepository monitorMetricItemRepository;
    @Autowired
    protected MetricQueryServiceHelper helper;
    @Autowired
    protected LocalServer localServer;

    @BeforeEach
    void cleanStore() {
        jdbcTemplate.update("DELETE FROM metric_series");
        jdbcTemplate.update("DELETE FROM metric_data_second");
        jdbcTemplate.update("DELETE FROM metric_data_minute");
        // The backslash escapes the underscore, so only metrics that start with a literal q_ are
        // removed and other items stay; a bare _ would match any character.
        jdbcTemplate.update("DELETE FROM monitor_metric_item WHERE metric LIKE 'q\\_%'");
    }

    /** Its metric starts with q_. */
    protected void item(String metric, String expr) {
        MonitorMetricItemEntity item = new MonitorMetricItemEntity();
        item.setMetric(metric);
        item.setExpr(expr);
        item.setType(MonitorItemType.CUSTOM);
        monitorMetricItemRepository.save(item);
    }

    protected static OffsetDateTime at(long epochSecond) {
        // For example, at(120) is two minutes after the epoch, in UTC.
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
    }

    /** A new series of the metric and labels; its id. */
    protected long series(String metric, Map<String, String> labels) {
        // The labels go through a TreeMap, so the JSON text has its keys in sorted order whatever
        // map was passed.
        jdbcTemplate.update("INSERT INTO metric_series (metric, labels) VALUES (?, ?)", metric,
                JsonUtils.toJsonString(new TreeMap<>(labels)));
        // The new row is taken to be the one with the highest id, which holds while ids grow and
        // nothing else inserts between the two statements.
        return jdbcTemplate.queryForObject("SELECT MAX(series_id) FROM metric_series", Long.class);
    }

    /** Points given as timestamp, value, timestamp, value, ... */
    protected void write(String metric, Map<String, String> labels, double... points) {
        long id = series(metric, labels);
        List<MetricDataEntity> rows = new ArrayList<>();
        // Points must come in pairs, since an odd count reads past the array end. For example, 60,
        // 0, 120, 60 gives rows at second 60 with 0.0 and at second 120 with 60.0.
        for (int i = 0; i < points.length; i += 2) {
            rows.add(new MetricDataEntity(id, (long) points[i], points[i + 1]));
        }
        secondDao.write(rows);
    }

    protected static Map<String, List<Double>> values(List<OcpPrometheusQueryResult> results) {
        Map<String, List<Double>> values = new TreeMap<>();
        // Each key is the sorted label map's text, such as {host=a, zone=z1}. When two results
        // have the same labels, only the later one's values are kept.
        results.forEach(r -> values.put(new TreeMap<>(r.getMeasurement().getLabels()).toString(),
                r.getData().stream().map(OcpPrometheusData::getValue).toList()));
        return values;
    }
}
