package com.veldevel.ocp.monitor.constants;

import lombok.Getter;

/**
 * How a query label matches series: by equal value or by regular expression.
 */
@Getter
public enum VectorSelectorType {
    /**
     * Only positive matchers exist; there is no constant for != or !~.
     */
    MATCH_EQ("="),
    MATCH_REGEX("=~");

    /** The operator written between label name and value in an expression. */
    private final String operator;

    VectorSelectorType(String operator) {
        this.operator = operator;
    }
}
