/*
 * Pairs a measurement string with its numeric measurement id.
 */
package com.veldevel.ocp.monitor.entity;

import lombok.Data;

/**
 * One row of `async_compute_metric_measurement`.
 */
@Data
public class MeasurementKeyId {

    private Long measurementId;

    private String measurement;
}
