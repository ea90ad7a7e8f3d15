/*
 * Holds one stored precomputed value as raw bytes, with its timestamp, interval and measurement
 * id.
 */
package com.veldevel.ocp.monitor.entity;

import lombok.Data;

/**
 * One row of `metric_data_async`.
 */
@Data
public class AsyncValueNodePersistentRow {

    private Long recordId;

    private Long timestamp;

    private byte[] data;

    private Integer interval;

    private Long measurementId;
}
