package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One series of a query result: what it measures and its points in time order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusQueryResult {

    /**
     * Series of one metric are told apart by the labels of their measurement.
     */
    private OcpPrometheusMeasurement measurement;

    private List<OcpPrometheusData> data;
}
