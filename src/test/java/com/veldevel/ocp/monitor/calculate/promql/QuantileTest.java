package com.veldevel.ocp.monitor.calculate.promql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QuantileTest {

    // cumulative counts: 2 in [0,1], 4 in (1,5], 4 in (5,10]
    private static final Map<Double, Double> HISTOGRAM = Map.of(1D, 2D, 5D, 6D, 10D, 10D);

    @Test
    void interpolatesFromBelowUnderHalfAndFromAboveFromHalf() {
        assertThat(new Quantile(0.1, HISTOGRAM).histogramQuantile()).isCloseTo(0.5, within(1e-9));
        assertThat(new Quantile(0.4, HISTOGRAM).histogramQuantile()).isCloseTo(3.0, within(1e-9));
        assertThat(new Quantile(0.9, HISTOGRAM).histogramQuantile()).isCloseTo(8.75, within(1e-9));
        assertThat(new Quantile(1.0, HISTOGRAM).histogramQuantile()).isCloseTo(10.0, within(1e-9));
    }

    @Test
    void outOfRangeEmptyAndInfBucket() {
        assertThat(new Quantile(-0.1, HISTOGRAM).histogramQuantile()).isEqualTo(Double.NEGATIVE_INFINITY);
        assertThat(new Quantile(1.1, HISTOGRAM).histogramQuantile()).isEqualTo(Double.POSITIVE_INFINITY);
        assertThat(new Quantile(0.5, Collections.emptyMap()).histogramQuantile()).isNaN();
        // the rank falls in the +Inf bucket, which answers with the highest finite bound
        Map<Double, Double> withInf = Map.of(1D, 2D, 5D, 6D, Double.POSITIVE_INFINITY, 10D);
        assertThat(new Quantile(0.95, withInf).histogramQuantile()).isEqualTo(5.0);
    }
}
