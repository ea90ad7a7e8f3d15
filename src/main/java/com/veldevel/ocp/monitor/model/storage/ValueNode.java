package com.veldevel.ocp.monitor.model.storage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The values of one series over a window that starts at epochSecondStart, one value per interval.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueNode {

    private Long seriesId;

    private Long epochSecondStart;

    /**
     * values[i] belongs to epochSecondStart + i * interval: a start of 1000 and an interval of 60
     * put values[2] at 1120.
     */
    private double[] values;

    private Integer interval;

    private Long measurementId;
}
