package com.veldevel.ocp.monitor.model;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest value (data) of one series of a metric, with the series' labels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopMetricValue {

    private String metric;

    private Map<String, String> labels;

    private Double data;

    /**
     * The labels, plus "metric" and "data".
     */
    public Map<Object, Object> toMap() {
        // labels must not be null; the copy leaves the series' own map untouched.
        Map<Object, Object> map = new HashMap<>(labels);
        // Put after the copy, so these win over labels named metric or data.
        map.put("metric", metric);
        map.put("data", data);
        return map;
    }
}
