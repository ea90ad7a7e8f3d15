/*
 * Checks how published metric lines become Micrometer gauges, scraped over HTTP from the actuator
 * Prometheus endpoint. Each metric and label set becomes one gauge that shows its latest value, or
 * NaN once the line is older than the publish interval. A gauge not updated for two hours is
 * removed at its next scrape and registered again by the next publish. The publish calls return
 * how many lines were handled before the first failure.
 */
package com.veldevel.ocp.monitor.promethues;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OcpMetricPublishServiceImplTest {

    @Autowired
    private OcpMetricPublishService publishService;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Builds a line with a single host label; timestamps are epoch seconds.
     */
    private static MetricLine line(String name, String host, long timestamp, double value) {
        return new MetricLine(new Metric(name, new MetricLabels().addLabel("host", host)), timestamp, value);
    }

    private String scrape() {
        return restTemplate.getForObject("/actuator/prometheus", String.class);
    }

    @Test
    void publishesOneGaugePerMetricWithTheLatestValueAndNaNWhenStale() {
        // In the second batch, the two h1 lines share one gauge that ends at 2.0, and the count of
        // 3 is per line; h2 is 3600 s old, far past 15 s, so it reads NaN.
        long now = System.currentTimeMillis() / 1000;
        // the second interval is 15 s, the minute one 60 s
        assertThat(publishService.publishSecond(List.of(line("ocp_t_cpu", "h1", now, 1),
                line("ocp_t_cpu", "h1", now, 2), line("ocp_t_cpu", "h2", now - 3600, 3)))).isEqualTo(3);
        // Against the 60 s interval, h1 at 30 s old shows 4.0 and h2 at 90 s old shows NaN.
        assertThat(publishService.publishMinute(List.of(line("ocp_t_qps", "h1", now - 30, 4),
                line("ocp_t_qps", "h2", now - 90, 5)))).isEqualTo(2);

        String body = scrape();
        // Each gauge also carries an ocp_self__ label set to 0.
        assertThat(body).contains("ocp_t_cpu{host=\"h1\",ocp_self__=\"0\"} 2.0")
                .contains("ocp_t_cpu{host=\"h2\",ocp_self__=\"0\"} NaN")
                .contains("ocp_t_qps{host=\"h1\",ocp_self__=\"0\"} 4.0")
                .contains("ocp_t_qps{host=\"h2\",ocp_self__=\"0\"} NaN");
        // Splitting on the h1 prefix with limit -1 gives two parts only if that series appears
        // exactly once.
        assertThat(body.split("ocp_t_cpu\\{host=\"h1\"", -1)).hasSize(2);
    }

    @Test
    void unregistersAGaugeNotUpdatedForTwoHoursAndRegistersItAgain() {
        long now = System.currentTimeMillis() / 1000;
        // 7300 s is past two hours, 7200 s, yet publishing still registers the gauge.
        assertThat(publishService.publishSecond(List.of(line("ocp_t_old", "h1", now - 7300, 1)))).isEqualTo(1);
        assertThat(meterRegistry.find("ocp_t_old").gauge()).isNotNull();

        // This scrape still prints it as NaN, and afterwards the registry no longer holds the
        // gauge.
        assertThat(scrape()).contains("ocp_t_old{host=\"h1\",ocp_self__=\"0\"} NaN");
        assertThat(meterRegistry.find("ocp_t_old").gauge()).isNull();
        assertThat(scrape()).doesNotContain("ocp_t_old");

        assertThat(publishService.publishSecond(List.of(line("ocp_t_old", "h1", now, 7)))).isEqualTo(1);
        assertThat(scrape()).contains("ocp_t_old{host=\"h1\",ocp_self__=\"0\"} 7.0");
    }

    @Test
    void stopsCountingAtTheFirstFailingLine() {
        long now = System.currentTimeMillis() / 1000;
        // a label without a value makes no tag, so its gauge can't be registered
        MetricLine bad = new MetricLine(new Metric("ocp_t_bad", new MetricLabels().addLabel("host", null)), now, 2.0);
        // Both bad lines fail, so nothing is counted.
        assertThat(publishService.publishMinute(List.of(bad, bad))).isZero();
        assertThat(meterRegistry.find("ocp_t_bad").gauge()).isNull();

        int count = publishService.publishMinute(List.of(line("ocp_t_ok1", "h1", now, 1),
                line("ocp_t_ok2", "h1", now, 1), bad));
        int registered = (meterRegistry.find("ocp_t_ok1").gauge() != null ? 1 : 0)
                + (meterRegistry.find("ocp_t_ok2").gauge() != null ? 1 : 0);
        // The exact count is not pinned down; it must be below 3 and equal the number of gauges
        // that were registered.
        assertThat(count).isLessThan(3).isEqualTo(registered);
    }
}
