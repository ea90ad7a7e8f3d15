package com.veldevel.ocp.monitor.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a metric table: the value of a series at a timestamp in seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricDataEntity {

    private Long seriesId;

    private Long timestamp;

    /**
     * All fields are boxed, so a built point may leave any of them null.
     */
    private Double value;
}
