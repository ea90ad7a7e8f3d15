package com.veldevel.ocp.monitor.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads `metric_series`: a series id for each metric and set of labels, whose points
 * are in the metric data tables.
 */
@Repository
public class MetricSeriesDao {

    /** The label that holds a series' metric in what findByMetric returns. */
    public static final String METRIC_NAME_LABEL = "__name__";

    /**
     * Shared across calls. The mapper is never reconfigured after it is built.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    @Qualifier("monitorNamedJdbcTemplate")
    private NamedParameterJdbcTemplate monitorNamedJdbcTemplate;

    /**
     * The series of a metric (of every metric when it is null) in id order, each with its labels
     * and its metric under METRIC_NAME_LABEL.
     */
    public Map<Long, Map<String, String>> findByMetric(String metric) {
        // Null selects every series. The metric is bound as a parameter, and the where text is
        // fixed.
        return metric == null ? find("", Map.of()) : find(" WHERE `metric` = :metric", Map.of("metric", metric));
    }

    /**
     * The series of these ids, like findByMetric.
     */
    public Map<Long, Map<String, String>> findByIds(List<Long> seriesIds) {
        // An empty list is answered without a query, since "IN ()" is not valid SQL.
        return seriesIds.isEmpty() ? new LinkedHashMap<>()
                : find(" WHERE `series_id` IN (:ids)", Map.of("ids", seriesIds));
    }

    private Map<Long, Map<String, String>> find(String where, Map<String, Object> args) {
        // A linked map keeps the ascending id order that the query sorts by.
        Map<Long, Map<String, String>> series = new LinkedHashMap<>();
        monitorNamedJdbcTemplate.query("SELECT `series_id`, `metric`, `labels` FROM `metric_series`" + where
                + " ORDER BY `series_id`", args, rs -> {
                    // Labels come back sorted by name. A stored label named __name__ is
                    // overwritten by the metric column.
                    Map<String, String> labels = fromText(rs.getString("labels"));
                    labels.put(METRIC_NAME_LABEL, rs.getString("metric"));
                    series.put(rs.getLong("series_id"), labels);
                });
        return series;
    }

    private static Map<String, String> fromText(String text) {
        try {
            // Unreadable labels fail the whole read instead of skipping that series.
            return MAPPER.readValue(text, new TypeReference<TreeMap<String, String>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Stored labels cannot be read: " + text, e);
        }
    }
}
