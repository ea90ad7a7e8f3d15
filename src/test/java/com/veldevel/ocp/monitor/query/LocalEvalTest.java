/*
 * Evaluates PromQL-style expressions with the local query service and compares results mapped from
 * label-set strings to the value at each step. Before each test, three cpu series on hosts a, b
 * and c, in zones z1, z1 and z2, get values at 60, 120 and 180 seconds; b holds ten times and c a
 * hundred times the values of a.
 */
package com.veldevel.ocp.monitor.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocalEvalTest extends LocalStoreTestBase {

    @BeforeEach
    void data() {
        // After the labels come time and value pairs, so host a has 1 at 60, 2 at 120 and 3 at
        // 180.
        write("cpu", Map.of("host", "a", "zone", "z1"), 60, 1, 120, 2, 180, 3);
        write("cpu", Map.of("host", "b", "zone", "z1"), 60, 10, 120, 20, 180, 30);
        write("cpu", Map.of("host", "c", "zone", "z2"), 60, 100, 120, 200, 180, 300);
    }

    private Map<String, List<Double>> eval(String expr, long start, long end, long step) {
        return values(helper.getMetricQueryService("local").evalExpr(expr, start, end, step));
    }

    @Test
    void alignmentSelectorsWithEachMatcherAndOffset() {
        assertThat(eval("cpu{host=\"a\"}", 60, 180, 60)).containsOnly(entry("{host=a, zone=z1}", List.of(1.0, 2.0, 3.0)));
        // the start is aligned up to the step; aligned past the end it is refused
        assertThat(eval("cpu{host=\"a\"}", 61, 180, 60)).containsOnly(entry("{host=a, zone=z1}", List.of(2.0, 3.0)));
        // Start 61 rounds up to 120, past the end at 110, so the call is refused with that aligned
        // time in the message.
        assertThatThrownBy(() -> eval("cpu", 61, 110, 60)).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("alignedStartTime=120");
        assertThat(eval("cpu{zone!=\"z1\"}", 60, 60, 60)).containsOnlyKeys("{host=c, zone=z2}");
        assertThat(eval("cpu{host=~\"a|b\"}", 60, 60, 60)).containsOnlyKeys("{host=a, zone=z1}", "{host=b, zone=z1}");
        assertThat(eval("cpu{host!~\"a|b\"}", 60, 60, 60)).containsOnlyKeys("{host=c, zone=z2}");
        // Offset 1m reads each step one minute earlier; the step at 60 finds nothing at 0, so only
        // 120 and 180 yield 1 and 2.
        assertThat(eval("{__name__=\"cpu\",host=\"a\"} offset 1m", 60, 180, 60))
                .containsOnly(entry("{host=a, zone=z1}", List.of(1.0, 2.0)));
        // a point counts for less than five minutes after it
        assertThat(eval("cpu{host=\"a\"}", 420, 540, 60)).containsOnly(entry("{host=a, zone=z1}", List.of(3.0)));
    }

    @Test
    void rangeFunctionsAndByAggregations() {
        write("req", Map.of("host", "a"), 60, 10, 120, 40, 180, 70, 240, 10);
        // The 2m window ending at 180 holds 40 and 70, giving 30; at 240 the fall from 70 to 10
        // counts as a counter reset, giving 10.
        assertThat(eval("increase(req[2m])", 180, 240, 60)).containsOnly(entry("{host=a}", List.of(30.0, 10.0)));
        // Rate divides that 30 by the 120 s window, giving 0.25, while delta below ignores the
        // reset: 10 minus 70 is -60.
        assertThat(eval("rate(req[2m])", 180, 180, 60)).containsOnly(entry("{host=a}", List.of(0.25)));
        assertThat(eval("delta(req[2m])", 240, 240, 60)).containsOnly(entry("{host=a}", List.of(-60.0)));
        assertThat(eval("sum by (zone) (cpu)", 60, 120, 60)).containsOnly(
                entry("{zone=z1}", List.of(11.0, 22.0)), entry("{zone=z2}", List.of(100.0, 200.0)));
        assertThat(eval("avg(cpu) by (zone)", 60, 60, 60)).containsEntry("{zone=z1}", List.of(5.5));
        Map.of("max", 100.0, "min", 1.0, "count", 3.0).forEach((f, v) ->
                assertThat(eval(f + "(cpu)", 60, 60, 60)).containsOnly(entry("{}", List.of(v))));
    }

    @Test
    void arithmeticFillAddsAndComparisons() {
        write("mem", Map.of("host", "a", "zone", "z1"), 60, 5);
        write("mem", Map.of("host", "d", "zone", "z3"), 60, 7);
        // Precedence gives (1 + 1) * 2 - 1 / 2, which is 4 minus 0.5, or 3.5.
        assertThat(eval("(cpu{host=\"a\"} + 1) * 2 - cpu{host=\"a\"} / 2", 60, 60, 60))
                .containsOnly(entry("{host=a, zone=z1}", List.of(3.5)));
        // The fill variant keeps series from either side and adds 0 where one side has none, so a
        // gets 1 plus 5 and d keeps its 7.
        assertThat(eval("cpu FILL_0_ADD mem", 60, 60, 60)).containsOnly(entry("{host=a, zone=z1}", List.of(6.0)),
                entry("{host=b, zone=z1}", List.of(10.0)), entry("{host=c, zone=z2}", List.of(100.0)),
                entry("{host=d, zone=z3}", List.of(7.0)));
        // L_FILL keeps the series of the right side, mem, and R_FILL those of the left, cpu; plain
        // plus keeps only series found on both sides.
        assertThat(eval("cpu L_FILL_0_ADD mem", 60, 60, 60)).containsOnlyKeys("{host=a, zone=z1}", "{host=d, zone=z3}");
        assertThat(eval("cpu R_FILL_0_ADD mem", 60, 60, 60)).containsOnlyKeys("{host=a, zone=z1}",
                "{host=b, zone=z1}", "{host=c, zone=z2}");
        assertThat(eval("cpu + mem", 60, 60, 60)).containsOnlyKeys("{host=a, zone=z1}");
        // series of two metrics with equal other labels stay apart until the sum
        assertThat(eval("sum({__name__=~\"cpu|mem\",host=\"a\"})", 60, 60, 60)).containsOnly(entry("{}", List.of(6.0)));
        // A comparison keeps the values that pass and drops the rest, so b loses its 10 at 60.
        assertThat(eval("cpu > 15", 60, 180, 60)).containsOnly(entry("{host=b, zone=z1}", List.of(20.0, 30.0)),
                entry("{host=c, zone=z2}", List.of(100.0, 200.0, 300.0)));
        assertThat(eval("150 <= cpu", 60, 120, 60)).containsOnly(entry("{host=c, zone=z2}", List.of(200.0)));
        assertThat(eval("round(abs(-cpu{host=\"b\"}) / 3)", 60, 60, 60)).containsEntry("{host=b, zone=z1}", List.of(3.0));
    }

    @Test
    void histogramQuantile() {
        write("lat_bucket", Map.of("le", "1"), 60, 2);
        write("lat_bucket", Map.of("le", "5"), 60, 6);
        write("lat_bucket", Map.of("le", "+Inf"), 60, 7);
        // Seven observations put rank 3.5 in the bucket from 1 to 5, which holds counts 2 to 6, so
        // 1 plus 4 times 1.5 over 4 gives 2.5.
        assertThat(eval("histogram_quantile(0.5, lat_bucket)", 60, 60, 60)).containsOnly(entry("{}", List.of(2.5)));
    }

    @Test
    void aMetricListedUnderMinuteInSelfMetricYamlIsReadFromTheMinuteStore() {
        for (String metric : List.of("ocp_monitor_write_rows_total", "not_listed")) {
            // Both metrics get a row straight in the minute table at time 60.
            jdbcTemplate.update("INSERT INTO metric_data_minute VALUES (?, 60, 5)", series(metric, Map.of()));
        }
        assertThat(eval("ocp_monitor_write_rows_total", 60, 60, 60)).containsOnly(entry("{}", List.of(5.0)));
        // not_listed has a minute row too but finds nothing, so a metric that is not listed is
        // read from another store.
        assertThat(eval("not_listed", 60, 60, 60)).isEmpty();
    }
}
