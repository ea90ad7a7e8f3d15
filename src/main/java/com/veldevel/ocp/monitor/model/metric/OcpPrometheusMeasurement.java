package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a result series measures: the metric and the series' labels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusMeasurement {

    private String metric;

    private Map<String, String> labels;
}
