package com.veldevel.ocp.monitor.calculate;

import com.veldevel.ocp.monitor.model.inner.OcpPrometheusParsedInfo;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A node of a parsed metric expression, built by the generated OcpPrometheusQlParser. The kinds
 * are the nested classes: a number, a selector, a binary operation, a function call and a
 * parenthesized expression. Operators and functions are given by their token kinds in
 * OcpPrometheusQlParserConstants.
 */
public interface OcpPrometheusAstNode {

    /**
     * Adds the query meta of every selector under this node to the info, left to right, and
     * returns the info.
     */
    OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info);

    /** A number; a leading minus is folded into it. */
    @Data
    @AllArgsConstructor
    class NumberNode implements OcpPrometheusAstNode {
        private double value;

        @Override
        public OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info) {
            // A number holds no selector, so nothing is added.
            return info;
        }
    }

    /** A selector: its meta holds the metric, the label matchers, the range and the offset. */
    @Data
    @AllArgsConstructor
    class SelectorNode implements OcpPrometheusAstNode {
        private OcpPrometheusQueryMeta meta;

        @Override
        public OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info) {
            // Added as each selector is visited, so the info lists selectors in the order they are
            // written.
            info.getCollectItems().add(meta);
            return info;
        }
    }

    /**
     * lhs op rhs, where op is ADD, SUB, MUL, DIV, one of the three FILL_0 adds or a comparison
     * (CMPGT, CMPLT, CMPNE, CMPEQ, CMPGE, CMPLE). A minus before anything but a number is 0 - rhs.
     */
    @Data
    @AllArgsConstructor
    class BinaryNode implements OcpPrometheusAstNode {
        private int op;
        private OcpPrometheusAstNode lhs;
        private OcpPrometheusAstNode rhs;

        @Override
        public OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info) {
            // lhs is walked before rhs so that selectors keep their written left-to-right order.
            return rhs.parseTree(lhs.parseTree(info));
        }
    }

    /**
     * A function call; func is its token kind (ABS to HISTOGRAM_QUANTILE) and name its spelling.
     * byLabels is empty when there is no by clause.
     */
    @Data
    @AllArgsConstructor
    class FunctionNode implements OcpPrometheusAstNode {
        private int func;
        private String name;
        private List<OcpPrometheusAstNode> args;
        private List<String> byLabels;

        @Override
        public OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info) {
            // Arguments are walked in order; byLabels adds nothing, since they are label names,
            // not selectors.
            args.forEach(arg -> arg.parseTree(info));
            return info;
        }
    }

    /** An expression in parentheses. */
    @Data
    @AllArgsConstructor
    class ParenNode implements OcpPrometheusAstNode {
        private OcpPrometheusAstNode inner;

        @Override
        public OcpPrometheusParsedInfo parseTree(OcpPrometheusParsedInfo info) {
            // Parentheses add no meta; the inner expression is walked as it is.
            return inner.parseTree(info);
        }
    }
}
