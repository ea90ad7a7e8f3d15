package com.veldevel.ocp.monitor.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a result series: epoch seconds and value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusData {

    private Long timestamp;

    /**
     * Boxed, so a point may carry no value.
     */
    private Double value;
}
