/*
 * Evaluates a PromQL-like expression against the local metric store over a grid of step
 * timestamps. evalExpr parses the text, builds the steps and walks the tree with eval, which
 * dispatches to selectors, functions, aggregations and binary operators; each returns a Value
 * whose per-series arrays line up index for index with the steps. Selectors reach storage through
 * points, which lists a metric's series, keeps those every matcher accepts and scans each metric's
 * interval store, chosen from the self-metric configs the constructor collects. The batch entry
 * points call evalExpr once per parameter and group the results by metric.
 */
package com.veldevel.ocp.monitor.impl;

import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ABS;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ADD;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ADD_FILL_0_IF_ABSENT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ADD_L_FILL_0_IF_ABSENT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ADD_R_FILL_0_IF_ABSENT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.AVG;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPEQ;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPGE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPGT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPLE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPLT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.CMPNE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.COUNT;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.DELTA;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.DIV;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.EQ;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.EQ_REGEX;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.HISTOGRAM_QUANTILE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.INCREASE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.MAX;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.MIN;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.MUL;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.NEQ;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.RATE;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.ROUND;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.SUB;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.SUM;
import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.tokenImage;

import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.OcpInnerQueryService;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.BinaryNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.FunctionNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.NumberNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.ParenNode;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode.SelectorNode;
import com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParser;
import com.veldevel.ocp.monitor.calculate.parser.ParseException;
import com.veldevel.ocp.monitor.calculate.promql.Quantile;
import com.veldevel.ocp.monitor.config.InnerMetricConfig;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;
import com.veldevel.ocp.monitor.helper.MetricParseHelper;
import com.veldevel.ocp.monitor.helper.OcpPrometheusRegexMatcher;
import com.veldevel.ocp.monitor.model.OcpPrometheusData;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta.LabelMatcher;
import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;
import com.veldevel.ocp.monitor.storage.MetricSeriesDao;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The local engine: parses an expression, resolves its selectors to series of the local store and
 * evaluates it at each step from start to end. A node's value is a number or a set of series keyed
 * by their labels, with NaN where a series has no value at a step. A selector's series keep their
 * metric under __name__; as in PromQL, functions, aggregations and arithmetic drop it, and
 * comparisons keep it. Binary operations between series match equal label sets without the name;
 * comparisons keep the series' value where they hold. Results carry the labels without the name. An instant selector takes a series' latest point within five minutes before the
 * step; a range selector the points within its range.
 */
@Service
public class OcpInnerQueryServiceImpl implements OcpInnerQueryService {

    /**
     * Besides bounding how old an instant value may be, this widens the scan in instant so the
     * first step can see a point from before the start.
     */
    private static final long LOOKBACK_SECONDS = 300;

    /**
     * Gives a metric's series ids with their label maps; points filters them with the selector's
     * matchers before reading any values.
     */
    @Autowired
    private MetricSeriesDao metricSeriesDao;

    /** The metrics of self_metric.yaml, original and derived, with the config of their interval level. */
    private final Map<String, InnerMetricConfig> selfMetricConfigs = new HashMap<>();

    /**
     * Maps each item name and each of its derived names to the config it is listed under, so
     * storeOf can pick a store for either; a name put twice keeps the config put last.
     */
    public OcpInnerQueryServiceImpl() {
        MetricParseHelper.getNameAndSubItemMap().forEach((config, items) -> items.forEach((name, item) -> {
            selfMetricConfigs.put(name, config);
            item.getDerivedMetrics().forEach(derived -> selfMetricConfigs.put(derived, config));
        }));
    }

    /** A node's value at every step: a number when series is null. */
    @Data
    @AllArgsConstructor
    private static class Value {
        /**
         * Only meaningful when series is null; series values built in this class pass 0 here.
         */
        private double number;
        /**
         * Label set to one value per step, index i matching steps[i]; the maps built in this class
         * are LinkedHashMaps, so series keep the order they were produced in.
         */
        private Map<Map<String, String>, double[]> series;
    }

    /**
     * Each series becomes one result holding only its non-NaN steps, and a series that is NaN at
     * every step gives no result.
     */
    @Override
    public List<OcpPrometheusQueryResult> evalExpr(AdaptedInnerQueryParam param) {
        // The null check comes first so the positive check never unboxes a null step.
        Validate.isTrue(param.getStep() != null && param.getStep() > 0, "step must be positive");
        Validate.isTrue(param.getStartTime() <= param.getEndTime(), "startTime cannot be after endTime");
        OcpPrometheusAstNode root;
        try {
            // A parse failure surfaces as IllegalArgumentException, the same type the validations
            // above throw.
            root = new OcpPrometheusQlParser(new StringReader(param.getExpression())).parse();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid expression: " + param.getExpression(), e);
        }
        // Steps advance in whole steps from start and stop at or before end: start 0, end 100,
        // step 30 gives 4 steps, 0, 30, 60, 90, so end is included only when the span is a
        // multiple of the step.
        long[] steps = new long[(int) ((param.getEndTime() - param.getStartTime()) / param.getStep()) + 1];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = param.getStartTime() + i * param.getStep();
        }
        Value value = eval(root, steps);
        // A bare number becomes one unlabeled series with that number at every step: the
        // expression 2 over 4 steps gives 2, 2, 2, 2.
        Map<Map<String, String>, double[]> series =
                value.getSeries() != null ? value.getSeries() : Map.of(Map.of(), filled(steps.length, value.getNumber()));
        List<OcpPrometheusQueryResult> results = new ArrayList<>();
        series.forEach((labels, values) -> {
            LinkedList<OcpPrometheusData> data = new LinkedList<>();
            for (int i = 0; i < steps.length; i++) {
                // NaN marks a step where the series had no value, so it is left out of the points.
                if (!Double.isNaN(values[i])) {
                    data.add(new OcpPrometheusData(steps[i], values[i]));
                }
            }
            if (!data.isEmpty()) {
                results.add(new OcpPrometheusQueryResult(
                        new OcpPrometheusMeasurement(param.getMetric(), withoutName(labels)), data));
            }
        });
        return results;
    }

    @Override
    public List<OcpPrometheusQueryResult> queryMetric(AdaptedInnerQueryParam param) {
        return evalExpr(param);
    }

    /**
     * Results of parameters sharing a metric are appended to one list in parameter order; a
     * parameter with no result still leaves an empty list under its metric.
     */
    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryMetrics(List<AdaptedInnerQueryParam> params) {
        Map<String, List<OcpPrometheusQueryResult>> results = new HashMap<>();
        for (AdaptedInnerQueryParam param : params) {
            results.computeIfAbsent(param.getMetric(), k -> new ArrayList<>()).addAll(evalExpr(param));
        }
        return results;
    }

    /**
     * Same as queryMetrics.
     */
    @Override
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(List<AdaptedInnerQueryParam> params) {
        return queryMetrics(params);
    }

    /**
     * Same as queryMetrics.
     */
    @Override
    public Map<String, List<OcpPrometheusQueryResult>> innerQueryMetrics(List<AdaptedInnerQueryParam> params) {
        return queryMetrics(params);
    }

    /**
     * A bare range selector is rejected because only rate, delta and increase read ranges, and
     * they take the selector node directly in function; any node not matched here is cast to
     * FunctionNode.
     */
    private Value eval(OcpPrometheusAstNode node, long[] steps) {
        if (node instanceof NumberNode) {
            return new Value(((NumberNode) node).getValue(), null);
        }
        if (node instanceof ParenNode) {
            return eval(((ParenNode) node).getInner(), steps);
        }
        if (node instanceof SelectorNode) {
            OcpPrometheusQueryMeta meta = ((SelectorNode) node).getMeta();
            Validate.isTrue(meta.getRange() == null, "a range selector needs rate, delta or increase");
            return instant(meta, steps);
        }
        if (node instanceof BinaryNode) {
            BinaryNode binary = (BinaryNode) node;
            // Both sides are evaluated in full, left first, before the operator sees them.
            return binary(binary.getOp(), eval(binary.getLhs(), steps), eval(binary.getRhs(), steps));
        }
        return function((FunctionNode) node, steps);
    }

    private Value function(FunctionNode f, long[] steps) {
        List<OcpPrometheusAstNode> args = f.getArgs();
        switch (f.getFunc()) {
            case RATE:
            case DELTA:
            case INCREASE:
                // The argument must be the selector node itself with a range; a range selector
                // anywhere else fails in eval.
                Validate.isTrue(args.size() == 1 && args.get(0) instanceof SelectorNode
                        && ((SelectorNode) args.get(0)).getMeta().getRange() != null,
                        f.getName() + " needs one range selector");
                return range(f.getFunc(), ((SelectorNode) args.get(0)).getMeta(), steps);
            case ABS:
                // Like every function here, abs drops the series' __name__.
                return map(eval(args.get(0), steps), Math::abs);
            case ROUND:
                double nearest = args.size() > 1 ? eval(args.get(1), steps).getNumber() : 1;
                // Rounds half up to a multiple of nearest: 7 with nearest 5 gives floor(1.4 + 0.5)
                // * 5 = 5, 7.5 gives 10, and -2.5 with nearest 1 gives -2; nearest is the number
                // of the second argument, 1 without one.
                return map(eval(args.get(0), steps), v -> Math.floor(v / nearest + 0.5) * nearest);
            case HISTOGRAM_QUANTILE:
                return histogramQuantile(eval(args.get(0), steps).getNumber(), vector(eval(args.get(1), steps)),
                        steps.length);
            default:
                // Any other function is taken as an aggregation, and the inner aggregate throws
                // for anything but sum, avg, min, max and count.
                return aggregate(f.getFunc(), vector(eval(args.get(0), steps)), f.getByLabels(), steps.length);
        }
    }

    /**
     * Rejects a number where a set of series is needed.
     */
    private static Map<Map<String, String>, double[]> vector(Value value) {
        Validate.isTrue(value.getSeries() != null, "series expected, found a number");
        return value.getSeries();
    }

    /**
     * Series lose __name__, so two series differing only in their name land on one key and the
     * later overwrites the earlier.
     */
    private static Value map(Value value, DoubleUnaryOperator op) {
        if (value.getSeries() == null) {
            return new Value(op.applyAsDouble(value.getNumber()), null);
        }
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        value.getSeries().forEach((labels, values) -> out.put(withoutName(labels),
                Arrays.stream(values).map(op).toArray()));
        return new Value(0, out);
    }

    /** sum, avg, min, max or count of the series sharing the by labels, at each step. */
    private static Value aggregate(int func, Map<Map<String, String>, double[]> series, List<String> by, int n) {
        // A group key holds only the by labels a series has, sorted: with by (host), series
        // {host=a}, {host=a, dev=x} and {dev=y} form groups {host=a} and {}, and with no by labels
        // all series share the empty key.
        Map<Map<String, String>, List<double[]>> groups = new LinkedHashMap<>();
        series.forEach((labels, values) -> {
            Map<String, String> key = new TreeMap<>();
            by.stream().filter(labels::containsKey).forEach(l -> key.put(l, labels.get(l)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        });
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        groups.forEach((key, members) -> {
            double[] values = new double[n];
            for (int i = 0; i < n; i++) {
                final int step = i;
                // NaN members are skipped per step, so count counts only series with a value
                // there, and a step with no value in any member stays NaN rather than 0.
                double[] present = members.stream().mapToDouble(m -> m[step]).filter(v -> !Double.isNaN(v)).toArray();
                values[i] = present.length == 0 ? Double.NaN : aggregate(func, present);
            }
            out.put(key, values);
        });
        return new Value(0, out);
    }

    /**
     * The caller returns NaN for an empty array first, so present always has an element and each
     * getAsDouble has a value.
     */
    private static double aggregate(int func, double[] present) {
        switch (func) {
            case SUM:
                return Arrays.stream(present).sum();
            case AVG:
                return Arrays.stream(present).average().getAsDouble();
            case MIN:
                return Arrays.stream(present).min().getAsDouble();
            case MAX:
                return Arrays.stream(present).max().getAsDouble();
            case COUNT:
                return present.length;
            default:
                throw new IllegalArgumentException("Not an aggregation: " + tokenImage[func]);
        }
    }

    /** The quantile over the buckets (the le label) of the series sharing their other labels. */
    private static Value histogramQuantile(double q, Map<Map<String, String>, double[]> series, int n) {
        // Series without le are skipped; the rest group by their labels without name and le, each
        // keyed by its bound, with "+Inf" turned into Java's "Infinity" so it parses as positive
        // infinity; a second series with the same group and bound replaces the first.
        Map<Map<String, String>, Map<Double, double[]>> groups = new LinkedHashMap<>();
        series.forEach((labels, values) -> {
            if (!labels.containsKey("le")) {
                return;
            }
            Map<String, String> key = withoutName(labels);
            double le = Double.parseDouble(key.remove("le").replace("+Inf", "Infinity"));
            groups.computeIfAbsent(key, k -> new HashMap<>()).put(le, values);
        });
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        groups.forEach((key, buckets) -> {
            double[] values = new double[n];
            for (int i = 0; i < n; i++) {
                Map<Double, Double> counts = new HashMap<>();
                for (Map.Entry<Double, double[]> bucket : buckets.entrySet()) {
                    // A bucket with no value at a step is left out of that step's counts; only a
                    // step with no bucket value at all gives NaN.
                    if (!Double.isNaN(bucket.getValue()[i])) {
                        counts.put(bucket.getKey(), bucket.getValue()[i]);
                    }
                }
                values[i] = counts.isEmpty() ? Double.NaN : new Quantile(q, counts).histogramQuantile();
            }
            out.put(key, values);
        });
        return new Value(0, out);
    }

    private static Value binary(int op, Value lhs, Value rhs) {
        // Comparison tokens are taken to be the constants from CMPGT to CMPLE; comparisons keep a
        // series' full labels, name included, while arithmetic drops the name.
        boolean comparison = op >= CMPGT && op <= CMPLE;
        if (lhs.getSeries() == null && rhs.getSeries() == null) {
            // For two numbers a comparison keeps the left number: 3 > 2 gives 3, 1 > 2 gives NaN.
            return new Value(apply(op, lhs.getNumber(), rhs.getNumber(), lhs.getNumber()), null);
        }
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        if (lhs.getSeries() == null || rhs.getSeries() == null) {
            boolean numberLeft = lhs.getSeries() == null;
            Map<Map<String, String>, double[]> series = numberLeft ? rhs.getSeries() : lhs.getSeries();
            // With a number on one side the FILL_0 adds act as a plain add, so a NaN step stays
            // NaN: 5 plus a NaN step gives NaN.
            series.forEach((labels, values) -> {
                double[] result = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    double l = numberLeft ? lhs.getNumber() : values[i];
                    double r = numberLeft ? values[i] : rhs.getNumber();
                    // a comparison keeps the series' value, whichever side it is on
                    result[i] = apply(fillless(op), l, r, values[i]);
                }
                out.put(comparison ? labels : withoutName(labels), result);
            });
            return new Value(0, out);
        }
        // the sides match on their labels without the name; a comparison keeps the left side's labels
        boolean fill = fillAdd(op);
        // Right series are keyed without name; two right series differing only in name keep the
        // later one.
        Map<Map<String, String>, double[]> right = new LinkedHashMap<>();
        rhs.getSeries().forEach((labels, values) -> right.put(withoutName(labels), values));
        // Right keys no left series matches; only the FILL_0 adds emit them, with the left side
        // absent.
        Set<Map<String, String>> rightOnly = new LinkedHashSet<>(right.keySet());
        lhs.getSeries().forEach((labels, values) -> {
            Map<String, String> key = withoutName(labels);
            rightOnly.remove(key);
            // Without a fill add a left series lacking a right match is dropped, as in an inner
            // join; with one it is kept and apply gets a null right side.
            if (fill || right.containsKey(key)) {
                out.put(comparison ? labels : key, apply(op, values, right.get(key)));
            }
        });
        if (fill) {
            // The absent left is NaN, which only ADD_FILL_0_IF_ABSENT and ADD_L_FILL_0_IF_ABSENT
            // read as 0, so with ADD_R_FILL_0_IF_ABSENT these series are NaN at every step;
            // left-only series mirror this.
            rightOnly.forEach(key -> out.put(key, apply(op, null, right.get(key))));
        }
        return new Value(0, out);
    }

    /** l op r at each step; an absent side has no value at any step. */
    private static double[] apply(int op, double[] l, double[] r) {
        // binary always passes a present side, so the length comes from whichever side is not
        // null.
        int n = l != null ? l.length : r.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            double left = l != null ? l[i] : Double.NaN;
            // The left value is passed as kept, so a comparison between two series keeps the left
            // one's values.
            result[i] = apply(op, left, r != null ? r[i] : Double.NaN, left);
        }
        return result;
    }

    /**
     * Used where one side is a number, so the three FILL_0 adds become a plain add.
     */
    private static int fillless(int op) {
        return fillAdd(op) ? ADD : op;
    }

    private static boolean fillAdd(int op) {
        return op == ADD_FILL_0_IF_ABSENT || op == ADD_L_FILL_0_IF_ABSENT || op == ADD_R_FILL_0_IF_ABSENT;
    }

    /**
     * l op r, NaN when a side has no value; the FILL_0 adds take an absent side (both sides, the
     * left or the right one) as 0. A comparison gives kept when it holds and NaN otherwise.
     */
    private static double apply(int op, double l, double r, double kept) {
        boolean fillLeft = op == ADD_FILL_0_IF_ABSENT || op == ADD_L_FILL_0_IF_ABSENT;
        boolean fillRight = op == ADD_FILL_0_IF_ABSENT || op == ADD_R_FILL_0_IF_ABSENT;
        // Filling never makes a value from nothing: NaN plus NaN stays NaN for every add, while 3
        // plus an absent right is 3 with a right or both-sides fill.
        if (Double.isNaN(l) && Double.isNaN(r)) {
            return Double.NaN;
        }
        if (Double.isNaN(l) && fillLeft) {
            l = 0;
        }
        if (Double.isNaN(r) && fillRight) {
            r = 0;
        }
        // Any other NaN propagates, comparisons included, which then give NaN rather than false.
        if (Double.isNaN(l) || Double.isNaN(r)) {
            return Double.NaN;
        }
        switch (op) {
            case ADD:
            case ADD_FILL_0_IF_ABSENT:
            case ADD_L_FILL_0_IF_ABSENT:
            case ADD_R_FILL_0_IF_ABSENT:
                return l + r;
            case SUB:
                return l - r;
            case MUL:
                return l * r;
            case DIV:
                // Division follows IEEE doubles: 1 / 0 is Infinity and 0 / 0 is NaN.
                return l / r;
            default:
                // A comparison gives kept, not 1: with the series on the left, series > 80 keeps
                // the series' values above 80.
                return holds(op, l, r) ? kept : Double.NaN;
        }
    }

    /**
     * NaN sides never reach here, since apply returns NaN before the switch.
     */
    private static boolean holds(int op, double l, double r) {
        switch (op) {
            case CMPGT:
                return l > r;
            case CMPLT:
                return l < r;
            case CMPNE:
                return l != r;
            case CMPEQ:
                return l == r;
            case CMPGE:
                return l >= r;
            case CMPLE:
                return l <= r;
            default:
                throw new IllegalArgumentException("Unknown operator: " + tokenImage[op]);
        }
    }

    /** At each step, each matched series' latest point in the five minutes up to the step. */
    private Value instant(OcpPrometheusQueryMeta meta, long[] steps) {
        // An offset shifts each read back by its seconds: with one hour the step at t reads the
        // latest point at or before t - 3600.
        long offset = seconds(meta.getOffset());
        // One scan serves all steps, from the lookback before the first shifted step to the last
        // shifted step.
        Map<Map<String, String>, List<MetricDataEntity>> points =
                points(meta, steps[0] - offset - LOOKBACK_SECONDS, steps[steps.length - 1] - offset);
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        points.forEach((labels, list) -> {
            double[] values = new double[steps.length];
            // next and latest carry over between steps because steps and points both ascend, so
            // each point is passed once.
            int next = 0;
            MetricDataEntity latest = null;
            for (int i = 0; i < steps.length; i++) {
                long at = steps[i] - offset;
                while (next < list.size() && list.get(next).getTimestamp() <= at) {
                    latest = list.get(next++);
                }
                // A point exactly LOOKBACK_SECONDS old is excluded: the step at 1000 accepts
                // points at 701 to 1000, not 700.
                values[i] = latest != null && latest.getTimestamp() > at - LOOKBACK_SECONDS
                        ? latest.getValue() : Double.NaN;
            }
            out.put(labels, values);
        });
        return new Value(0, out);
    }

    /**
     * rate, delta or increase over the points in (step - range, step]; at least two points are
     * needed. increase counts a drop as a counter reset; rate is increase per second of the range.
     */
    private Value range(int func, OcpPrometheusQueryMeta meta, long[] steps) {
        long offset = seconds(meta.getOffset());
        long range = seconds(meta.getRange());
        Map<Map<String, String>, List<MetricDataEntity>> points =
                points(meta, steps[0] - offset - range + 1, steps[steps.length - 1] - offset);
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        points.forEach((labels, list) -> {
            double[] values = new double[steps.length];
            for (int i = 0; i < steps.length; i++) {
                long to = steps[i] - offset;
                // The full list is filtered anew for each step, keeping points in (to - range,
                // to]: with range 60 the step at 1000 takes points at 941 to 1000.
                double[] window = list.stream().filter(p -> p.getTimestamp() > to - range && p.getTimestamp() <= to)
                        .mapToDouble(MetricDataEntity::getValue).toArray();
                if (window.length < 2) {
                    values[i] = Double.NaN;
                } else if (func == DELTA) {
                    // delta is last minus first, with no reset handling, so it can be negative.
                    values[i] = window[window.length - 1] - window[0];
                } else {
                    double increase = 0;
                    for (int j = 1; j < window.length; j++) {
                        // A drop counts as a reset, and the new value is the increase since it:
                        // points 10, 15, 3, 8 give 5 + 3 + 5 = 13.
                        increase += window[j] >= window[j - 1] ? window[j] - window[j - 1] : window[j];
                    }
                    // rate divides by the whole range, not the span between the first and last
                    // points: 13 over a 60 second range gives about 0.217.
                    values[i] = func == RATE ? increase / range : increase;
                }
            }
            // rate, delta and increase drop __name__ as other functions do.
            out.put(withoutName(labels), values);
        });
        return new Value(0, out);
    }

    /**
     * The points in [from, to] of the series the selector matches, keyed by their labels with the
     * metric under __name__, in time order.
     */
    private Map<Map<String, String>, List<MetricDataEntity>> points(OcpPrometheusQueryMeta meta, long from, long to) {
        // Series failing any matcher are removed through the values view, which drops their
        // entries from the map.
        Map<Long, Map<String, String>> series = metricSeriesDao.findByMetric(meta.getMetric());
        series.values().removeIf(labels -> !meta.getMatchers().stream().allMatch(m -> matches(m, labels)));
        Map<Map<String, String>, List<MetricDataEntity>> out = new LinkedHashMap<>();
        if (series.isEmpty()) {
            return out;
        }
        // groupingBy rejects a null key, so every series here must carry the name label; each
        // group is scanned from its own metric's store.
        Map<String, List<Long>> idsByMetric = series.keySet().stream().collect(Collectors.groupingBy(
                id -> series.get(id).get(MetricSeriesDao.METRIC_NAME_LABEL), LinkedHashMap::new, Collectors.toList()));
        Map<Long, List<MetricDataEntity>> found = new HashMap<>();
        idsByMetric.forEach((metric, ids) -> found.putAll(storeOf(metric).scan(ids, from, to)));
        series.forEach((id, labels) -> {
            // A series with no point in range still gets an empty list, so instant and range give
            // it NaN at every step and evalExpr then drops it.
            List<MetricDataEntity> list = new ArrayList<>(found.getOrDefault(id, List.of()));
            // instant's single sweep needs the points in ascending time.
            list.sort(Comparator.comparing(MetricDataEntity::getTimestamp));
            out.put(labels, list);
        });
        return out;
    }

    /** The minute store for a metric listed under minute in self_metric.yaml, else the second store. */
    private IIntervalMetricDataStore storeOf(String metric) {
        // A metric missing from selfMetricConfigs gets a new default InnerMetricConfig, whose
        // LOCAL supplier gives the fallback store.
        return selfMetricConfigs.getOrDefault(metric, new InnerMetricConfig()).getStoreSupplier(MetricServiceType.LOCAL)
                .get();
    }

    /** An absent label matches as the empty string, as in PromQL. */
    private static boolean matches(LabelMatcher matcher, Map<String, String> labels) {
        // So NEQ and the negated regex hold for an absent label whenever the matched value is not
        // empty.
        String value = labels.getOrDefault(matcher.getName(), "");
        switch (matcher.getOp()) {
            case EQ:
                return value.equals(matcher.getValue());
            case NEQ:
                return !value.equals(matcher.getValue());
            case EQ_REGEX:
                return OcpPrometheusRegexMatcher.matchString(value, matcher.getValue());
            default:
                // Any op other than EQ, NEQ and EQ_REGEX is treated as a negated regex match.
                return !OcpPrometheusRegexMatcher.matchString(value, matcher.getValue());
        }
    }

    private static Map<String, String> withoutName(Map<String, String> labels) {
        // The sorted copy leaves the input map unchanged.
        Map<String, String> key = new TreeMap<>(labels);
        key.remove(MetricSeriesDao.METRIC_NAME_LABEL);
        return key;
    }

    private static long seconds(Duration duration) {
        // No offset or range counts as 0 seconds; any fraction of a second is dropped.
        return duration == null ? 0 : duration.getSeconds();
    }

    private static double[] filled(int n, double value) {
        double[] values = new double[n];
        Arrays.fill(values, value);
        return values;
    }
}
