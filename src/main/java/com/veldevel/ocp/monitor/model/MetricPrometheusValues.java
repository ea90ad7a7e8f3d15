package com.veldevel.ocp.monitor.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query results keyed by metric, as one node answers another.
 */
public class MetricPrometheusValues extends HashMap<String, List<OcpPrometheusQueryResult>> {

    public MetricPrometheusValues() {
    }

    public MetricPrometheusValues(Map<String, List<OcpPrometheusQueryResult>> results) {
        // Copies the mappings only: the result lists stay shared with the given map, and a null
        // map throws.
        super(results);
    }
}
