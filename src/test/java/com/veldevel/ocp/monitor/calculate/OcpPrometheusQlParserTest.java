package com.veldevel.ocp.monitor.calculate;

import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.BinaryNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.FunctionNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.NumberNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.ParenNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.SelectorNode;
import com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParser;
import com.veldevel.ocp.monitor.calculate.parser.ParseException;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusParsedInfo;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta.LabelMatcher;
import com.veldevel.ocp.monitor.util.MetricExprUtils;

class OcpPrometheusQlParserTest {

    private static OcpPrometheusAstNode parse(String expr) throws ParseException {
        return new OcpPrometheusQlParser(new StringReader(expr)).parse();
    }

    private static List<OcpPrometheusQueryMeta> selectors(String expr) throws ParseException {
        return parse(expr).parseTree(new OcpPrometheusParsedInfo(expr)).getCollectItems();
    }

    private static SelectorNode metric(String name) {
        return new SelectorNode(new OcpPrometheusQueryMeta(name, List.of(), null, null));
    }

    @Test
    void numbersOperatorsAndParentheses() throws ParseException {
        assertThat(parse("1 + 2.5 * -3")).isEqualTo(new BinaryNode(ADD, new NumberNode(1),
                new BinaryNode(MUL, new NumberNode(2.5), new NumberNode(-3))));
        // the FILL_0 adds bind like +, a comparison binds last, a minus before a selector is 0 - it
        assertThat(parse("(a L_FILL_0_ADD b) / c R_FILL_0_ADD d FILL_0_ADD -e >= 0.5")).isEqualTo(
                new BinaryNode(CMPGE,
                        new BinaryNode(ADD_FILL_0_IF_ABSENT,
                                new BinaryNode(ADD_R_FILL_0_IF_ABSENT,
                                        new BinaryNode(DIV, new ParenNode(
                                                new BinaryNode(ADD_L_FILL_0_IF_ABSENT, metric("a"), metric("b"))),
                                                metric("c")),
                                        metric("d")),
                                new BinaryNode(SUB, new NumberNode(0), metric("e"))),
                        new NumberNode(0.5)));
        Map<String, Integer> ops = Map.of("-", SUB, ">", CMPGT, "<", CMPLT, "<>", CMPNE, "==", CMPEQ, "<=", CMPLE);
        ops.forEach((text, op) -> assertThat(((BinaryNode) parseUnchecked("a " + text + " 1")).op()).isEqualTo(op));
    }

    @Test
    void selectorsAreGatheredWithMatchersRangeAndOffset() throws ParseException {
        List<OcpPrometheusQueryMeta> metas = selectors(
                "rate(ob_sql{a=\"1\", b!=\"2\", c=~\"x.*\", d!~'y'}[5m] offset 1h) / {__name__=\"up\"} + up");
        assertThat(metas).containsExactly(
                new OcpPrometheusQueryMeta("ob_sql", List.of(new LabelMatcher("a", EQ, "1"),
                        new LabelMatcher("b", NEQ, "2"), new LabelMatcher("c", EQ_REGEX, "x.*"),
                        new LabelMatcher("d", NEQ_REGEX, "y")), Duration.ofMinutes(5), Duration.ofHours(1)),
                new OcpPrometheusQueryMeta(null, List.of(new LabelMatcher("__name__", EQ, "up")), null, null),
                new OcpPrometheusQueryMeta("up", List.of(), null, null));
        // placeholders filled the simple way give a selector without matchers over a one-minute range
        String filled = MetricExprUtils.getSimpleFilledExpression(
                "sum(rate(x{@LABELS}[@INTERVAL])) by (@GBLABELS) + y{a=\"1\",@LABELS}");
        assertThat(selectors(filled)).extracting(OcpPrometheusQueryMeta::getMetric, OcpPrometheusQueryMeta::getRange)
                .containsExactly(tuple("x", Duration.ofMinutes(1)),
                        tuple("y", null));
    }

    @Test
    void functionsWithBy() throws ParseException {
        FunctionNode quantile = (FunctionNode) parse("histogram_quantile(0.99, sum(rate(x_bucket[30s])) by (le, svr_ip))");
        assertThat(quantile.func()).isEqualTo(HISTOGRAM_QUANTILE);
        FunctionNode sum = (FunctionNode) quantile.args().get(1);
        assertThat(sum.byLabels()).containsExactly("le", "svr_ip");
        assertThat(((FunctionNode) sum.args().get(0)).func()).isEqualTo(RATE);
        assertThat(((FunctionNode) parse("count by (app) (x)")).byLabels()).containsExactly("app");
        Map<String, Integer> funcs = Map.of("abs(x)", ABS, "avg(x)", AVG, "min(x) by (a)", MIN, "max(x)", MAX,
                "delta(x[1m])", DELTA, "increase(x[1d])", INCREASE, "round(x, 0.1)", ROUND);
        funcs.forEach((text, func) -> assertThat(((FunctionNode) parseUnchecked(text)).func()).isEqualTo(func));
    }

    @Test
    void syntaxErrorsThrowParseException() {
        for (String bad : List.of("", "sum(x", "x{a=1}", "x{a=\"1\"", "x[5q]", "a # b", "x +", "1 2")) {
            assertThatThrownBy(() -> parse(bad)).as(bad).isInstanceOf(ParseException.class);
        }
    }

    private static OcpPrometheusAstNode parseUnchecked(String expr) {
        try {
            return parse(expr);
        } catch (ParseException e) {
            throw new AssertionError(expr, e);
        }
    }
}
