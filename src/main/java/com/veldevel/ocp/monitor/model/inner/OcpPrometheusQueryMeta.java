package com.veldevel.ocp.monitor.model.inner;

import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One selector of an expression: the metric (null for a selector of matchers only), its label
 * matchers, and the range and offset (null when not given).
 */
@Data
@AllArgsConstructor
public class OcpPrometheusQueryMeta {

    private String metric;
    private List<LabelMatcher> matchers;
    /**
     * Null means the selector gave none; null is not the same as a zero duration.
     */
    private Duration range;
    private Duration offset;

    /**
     * name op "value"; op is the token kind EQ, NEQ, EQ_REGEX or NEQ_REGEX, and the value is the
     * quoted text as written, without the quotes.
     */
    @Data
    @AllArgsConstructor
    public static class LabelMatcher {

        private String name;
        /**
         * Kept as a token kind, not an enum, so any int compiles; only the four kinds are meant.
         */
        private int op;
        private String value;
    }
}
