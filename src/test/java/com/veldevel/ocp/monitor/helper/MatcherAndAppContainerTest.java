/*
 * Checks two helpers: the Prometheus regex matcher must match the entire input rather than any
 * substring, and the app container keeps the first app label recorded for a metric name and
 * ignores later ones.
 */
package com.veldevel.ocp.monitor.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.constants.MetricAppLabel;

import org.junit.jupiter.api.Test;

class MatcherAndAppContainerTest {

    @Test
    void regexMatchesTheWholeString() {
        assertThat(OcpPrometheusRegexMatcher.matchString("ob_cluster", "ob_.*")).isTrue();
        // The pattern fits the suffix ob_cluster but not the whole input, so the match is false.
        assertThat(OcpPrometheusRegexMatcher.matchString("my_ob_cluster", "ob_.*")).isFalse();
        assertThat(OcpPrometheusRegexMatcher.matchString("ob", "ob|proxy")).isTrue();
        // a second call is answered from the cache the same way
        assertThat(OcpPrometheusRegexMatcher.matchString("my_ob_cluster", "ob_.*")).isFalse();
    }

    @Test
    void firstAppLabelWins() {
        MetricAppContainer container = new MetricAppContainer();
        assertThat(container.findAppLabel("ob_sysstat")).isEmpty();
        container.addAppLabelIfAbsent("ob_sysstat", ExporterType.OB_CLUSTER);
        // The second exporter type is ignored, so the lookup still yields OB, the label that came
        // with OB_CLUSTER.
        container.addAppLabelIfAbsent("ob_sysstat", ExporterType.HOST_MONITOR);
        assertThat(container.findAppLabel("ob_sysstat")).contains(MetricAppLabel.OB);
    }
}
