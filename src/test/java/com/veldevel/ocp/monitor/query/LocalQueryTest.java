/*
 * Checks the local metric query service against three req counter series, each rising by a fixed
 * step every 60 seconds: host a by 60, host b by 120 and host c by 600. Hosts a and b are in zone
 * z1, and host c is in z2. The custom item q_req sums the rate grouped by placeholders, and
 * values() turns each answer into value lists keyed by label text.
 */
package com.veldevel.ocp.monitor.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.model.properties.LocalMetricProperties;
import com.veldevel.ocp.monitor.model.storage.ValueNode;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.storage.AsyncComputeDataDao;
import com.veldevel.ocp.monitor.storage.MeasurementIdPersistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LocalQueryTest extends LocalStoreTestBase {

    @Autowired
    private LocalMetricProperties localMetricProperties;
    @Autowired
    private MeasurementIdPersistent measurementIdPersistent;
    @Autowired
    private AsyncComputeDataDao asyncComputeDataDao;

    private MetricQueryService local;

    @BeforeEach
    void data() {
        local = helper.getMetricQueryService("local");
        // JUnit runs the base class's @BeforeEach first, so the stores are already empty and only
        // these three series exist.
        write("req", Map.of("host", "a", "zone", "z1"), 60, 0, 120, 60, 180, 120, 240, 180);
        write("req", Map.of("host", "b", "zone", "z1"), 60, 0, 120, 120, 180, 240, 240, 360);
        write("req", Map.of("host", "c", "zone", "z2"), 60, 0, 120, 600, 180, 1200, 240, 1800);
        item("q_req", "sum by (@GBLABELS) (rate(req{@LABELS}[@INTERVAL]))");
        // this node is the only active one
        jdbcTemplate.update("DELETE FROM distributed_server");
        localServer.beat();
        // Leftover precomputed rows would otherwise be picked up by queryMetrics when queryAsync
        // is set.
        jdbcTemplate.update("DELETE FROM metric_data_async");
        jdbcTemplate.update("DELETE FROM async_compute_metric_measurement");
    }

    /**
     * The range runs from 120 to 240 with a 120-second step, so each series comes back as two
     * values.
     */
    private static MetricQueryParam param(String metric, String key, String value, String groupBy) {
        return MetricQueryParam.builder().metric(metric).prometheusLabels(List.of(new OcpPrometheusLabel(key, value)))
                .groupBy(List.of(groupBy)).startTime(at(120)).endTime(at(240)).interval(120L).build();
    }

    @Test
    void queryMetricFillsTheItemWithRouterOffAndOnWithOneNode() {
        for (boolean router : new boolean[] {false, true}) {
            localMetricProperties.setRouterEnabled(router);
            // Host a's values are half of host b's, keeping the 60:120 ratio of their steps, and
            // zone=z1 leaves host c out.
            assertThat(values(local.queryMetric(param("q_req", "zone", "z1", "host")))).containsOnly(
                    entry("{host=a}", List.of(0.5, 0.5)), entry("{host=b}", List.of(1.0, 1.0)));
            assertThat(local.queryMetric(param("q_none", "zone", "z1", "host"))).isEmpty();
        }
    }

    @Test
    void queryMetricsDropsAppAndTakesPrecomputedResultsWhenPresent() {
        MetricQueryParams params = MetricQueryParams.builder().metrics(List.of("q_req", "q_none"))
                .prometheusLabels(new ArrayList<>(List.of(new OcpPrometheusLabel("zone", "z1"),
                        new OcpPrometheusLabel("app", "OB")))).groupBy(List.of("zone")).startTime(at(120))
                .endTime(at(240)).interval(120L).queryAsync(true).build();
        var results = local.queryMetrics(params);
        // Grouped by zone, the two z1 hosts add up to 0.5 + 1.0 = 1.5, and host c in z2 is not
        // counted.
        assertThat(values(results.get("q_req"))).containsOnly(entry("{zone=z1}", List.of(1.5, 1.5)));
        assertThat(results.get("q_none")).isNullOrEmpty();

        // This expression shows the placeholders filled in: zone for @GBLABELS, only zone="z1" for
        // @LABELS with app gone, and 120s for @INTERVAL. A precomputed measurement stored under it
        // now takes the place of the computed result.
        measurementIdPersistent.replaceMeasurement("sum by (zone) (rate(req{zone=\"z1\"}[120s]))", 7L);
        asyncComputeDataDao.write(List.of(new ValueNode(7L, 120L, new double[] {9, Double.NaN}, 120, 7L)));
        // Of the two stored values the NaN is absent, leaving 9.0, and the precomputed result
        // carries no labels.
        assertThat(values(local.queryMetrics(params).get("q_req"))).containsOnly(entry("{}", List.of(9.0)));
    }

    @Test
    void batchQueryMetricAddsEachItemsSeries() {
        var params = BatchMetricQueryParams.builder()
                .items(List.of(param("q_req", "host", "a", "host"), param("q_req", "host", "c", "host"))).build();
        // Both items share the metric q_req, so their series land together under one key: host a
        // at 0.5 and host c at 5.0.
        assertThat(values(local.batchQueryMetric(params).get("q_req"))).containsOnly(
                entry("{host=a}", List.of(0.5, 0.5)), entry("{host=c}", List.of(5.0, 5.0)));
    }
}
