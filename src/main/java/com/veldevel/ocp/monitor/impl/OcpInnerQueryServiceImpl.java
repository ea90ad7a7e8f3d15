package com.veldevel.ocp.monitor.impl;

import static com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParserConstants.*;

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
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The local engine: parses an expression, resolves its selectors to series of the local store and
 * evaluates it at each step from start to end. A node's value is a number or a set of series keyed
 * by their labels (the metric name left out), with NaN where a series has no value at a step.
 * Binary operations between series match equal label sets; comparisons keep the series' value
 * where they hold. An instant selector takes a series' latest point within five minutes before the
 * step; a range selector the points within its range.
 */
@Service
public class OcpInnerQueryServiceImpl implements OcpInnerQueryService {

    private static final long LOOKBACK_SECONDS = 300;

    @Autowired
    private MetricSeriesDao metricSeriesDao;

    /** The metrics of self_metric.yaml, original and derived, with the config of their interval level. */
    private final Map<String, InnerMetricConfig> selfMetricConfigs = new HashMap<>();

    public OcpInnerQueryServiceImpl() {
        MetricParseHelper.getNameAndSubItemMap().forEach((config, items) -> items.forEach((name, item) -> {
            selfMetricConfigs.put(name, config);
            item.getDerivedMetrics().forEach(derived -> selfMetricConfigs.put(derived, config));
        }));
    }

    /** A node's value at every step: a number when series is null. */
    private record Value(double number, Map<Map<String, String>, double[]> series) {
    }

    @Override
    public List<OcpPrometheusQueryResult> evalExpr(AdaptedInnerQueryParam param) {
        Validate.isTrue(param.getStep() != null && param.getStep() > 0, "step must be positive");
        Validate.isTrue(param.getStartTime() <= param.getEndTime(), "startTime cannot be after endTime");
        OcpPrometheusAstNode root;
        try {
            root = new OcpPrometheusQlParser(new StringReader(param.getExpression())).parse();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid expression: " + param.getExpression(), e);
        }
        long[] steps = new long[(int) ((param.getEndTime() - param.getStartTime()) / param.getStep()) + 1];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = param.getStartTime() + i * param.getStep();
        }
        Value value = eval(root, steps);
        Map<Map<String, String>, double[]> series =
                value.series() != null ? value.series() : Map.of(Map.of(), filled(steps.length, value.number()));
        List<OcpPrometheusQueryResult> results = new ArrayList<>();
        series.forEach((labels, values) -> {
            LinkedList<OcpPrometheusData> data = new LinkedList<>();
            for (int i = 0; i < steps.length; i++) {
                if (!Double.isNaN(values[i])) {
                    data.add(new OcpPrometheusData(steps[i], values[i]));
                }
            }
            if (!data.isEmpty()) {
                results.add(new OcpPrometheusQueryResult(
                        new OcpPrometheusMeasurement(param.getMetric(), new TreeMap<>(labels)), data));
            }
        });
        return results;
    }

    @Override
    public List<OcpPrometheusQueryResult> queryMetric(AdaptedInnerQueryParam param) {
        return evalExpr(param);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryMetrics(List<AdaptedInnerQueryParam> params) {
        Map<String, List<OcpPrometheusQueryResult>> results = new HashMap<>();
        for (AdaptedInnerQueryParam param : params) {
            results.computeIfAbsent(param.getMetric(), k -> new ArrayList<>()).addAll(evalExpr(param));
        }
        return results;
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(List<AdaptedInnerQueryParam> params) {
        return queryMetrics(params);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> innerQueryMetrics(List<AdaptedInnerQueryParam> params) {
        return queryMetrics(params);
    }

    private Value eval(OcpPrometheusAstNode node, long[] steps) {
        if (node instanceof NumberNode n) {
            return new Value(n.value(), null);
        }
        if (node instanceof ParenNode p) {
            return eval(p.inner(), steps);
        }
        if (node instanceof SelectorNode s) {
            Validate.isTrue(s.meta().getRange() == null, "a range selector needs rate, delta or increase");
            return instant(s.meta(), steps);
        }
        if (node instanceof BinaryNode b) {
            return binary(b.op(), eval(b.lhs(), steps), eval(b.rhs(), steps));
        }
        return function((FunctionNode) node, steps);
    }

    private Value function(FunctionNode f, long[] steps) {
        List<OcpPrometheusAstNode> args = f.args();
        switch (f.func()) {
            case RATE:
            case DELTA:
            case INCREASE:
                Validate.isTrue(args.size() == 1 && args.get(0) instanceof SelectorNode s
                        && s.meta().getRange() != null, f.name() + " needs one range selector");
                return range(f.func(), ((SelectorNode) args.get(0)).meta(), steps);
            case ABS:
                return map(eval(args.get(0), steps), Math::abs);
            case ROUND:
                double nearest = args.size() > 1 ? eval(args.get(1), steps).number() : 1;
                return map(eval(args.get(0), steps), v -> Math.floor(v / nearest + 0.5) * nearest);
            case HISTOGRAM_QUANTILE:
                return histogramQuantile(eval(args.get(0), steps).number(), vector(eval(args.get(1), steps)),
                        steps.length);
            default:
                return aggregate(f.func(), vector(eval(args.get(0), steps)), f.byLabels(), steps.length);
        }
    }

    private static Map<Map<String, String>, double[]> vector(Value value) {
        Validate.isTrue(value.series() != null, "series expected, found a number");
        return value.series();
    }

    private static Value map(Value value, DoubleUnaryOperator op) {
        if (value.series() == null) {
            return new Value(op.applyAsDouble(value.number()), null);
        }
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        value.series().forEach((labels, values) -> out.put(labels, Arrays.stream(values).map(op).toArray()));
        return new Value(0, out);
    }

    /** sum, avg, min, max or count of the series sharing the by labels, at each step. */
    private static Value aggregate(int func, Map<Map<String, String>, double[]> series, List<String> by, int n) {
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
                double[] present = members.stream().mapToDouble(m -> m[step]).filter(v -> !Double.isNaN(v)).toArray();
                values[i] = present.length == 0 ? Double.NaN : switch (func) {
                    case SUM -> Arrays.stream(present).sum();
                    case AVG -> Arrays.stream(present).average().getAsDouble();
                    case MIN -> Arrays.stream(present).min().getAsDouble();
                    case MAX -> Arrays.stream(present).max().getAsDouble();
                    case COUNT -> present.length;
                    default -> throw new IllegalArgumentException("Not an aggregation: " + tokenImage[func]);
                };
            }
            out.put(key, values);
        });
        return new Value(0, out);
    }

    /** The quantile over the buckets (the le label) of the series sharing their other labels. */
    private static Value histogramQuantile(double q, Map<Map<String, String>, double[]> series, int n) {
        Map<Map<String, String>, Map<Double, double[]>> groups = new LinkedHashMap<>();
        series.forEach((labels, values) -> {
            if (!labels.containsKey("le")) {
                return;
            }
            Map<String, String> key = new TreeMap<>(labels);
            double le = Double.parseDouble(key.remove("le").replace("+Inf", "Infinity"));
            groups.computeIfAbsent(key, k -> new HashMap<>()).put(le, values);
        });
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        groups.forEach((key, buckets) -> {
            double[] values = new double[n];
            for (int i = 0; i < n; i++) {
                Map<Double, Double> counts = new HashMap<>();
                for (Map.Entry<Double, double[]> bucket : buckets.entrySet()) {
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
        boolean comparison = op >= CMPGT && op <= CMPLE;
        if (lhs.series() == null && rhs.series() == null) {
            return new Value(apply(op, lhs.number(), rhs.number(), lhs.number()), null);
        }
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        if (lhs.series() == null || rhs.series() == null) {
            boolean numberLeft = lhs.series() == null;
            Map<Map<String, String>, double[]> series = numberLeft ? rhs.series() : lhs.series();
            series.forEach((labels, values) -> {
                double[] result = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    double l = numberLeft ? lhs.number() : values[i];
                    double r = numberLeft ? values[i] : rhs.number();
                    // a comparison keeps the series' value, whichever side it is on
                    result[i] = apply(fillless(op), l, r, values[i]);
                }
                out.put(labels, result);
            });
            return new Value(0, out);
        }
        Set<Map<String, String>> keys = new LinkedHashSet<>(lhs.series().keySet());
        if (op == ADD_FILL_0_IF_ABSENT || op == ADD_L_FILL_0_IF_ABSENT || op == ADD_R_FILL_0_IF_ABSENT) {
            keys.addAll(rhs.series().keySet());
        } else {
            keys.retainAll(rhs.series().keySet());
        }
        for (Map<String, String> key : keys) {
            double[] l = lhs.series().get(key);
            double[] r = rhs.series().get(key);
            int n = l != null ? l.length : r.length;
            l = l != null ? l : filled(n, Double.NaN);
            r = r != null ? r : filled(n, Double.NaN);
            double[] result = new double[n];
            for (int i = 0; i < n; i++) {
                result[i] = apply(op, l[i], r[i], l[i]);
            }
            out.put(key, result);
        }
        return new Value(0, out);
    }

    private static int fillless(int op) {
        return op == ADD_FILL_0_IF_ABSENT || op == ADD_L_FILL_0_IF_ABSENT || op == ADD_R_FILL_0_IF_ABSENT ? ADD : op;
    }

    /**
     * l op r, NaN when a side has no value; the FILL_0 adds take an absent side (both sides, the
     * left or the right one) as 0. A comparison gives kept when it holds and NaN otherwise.
     */
    private static double apply(int op, double l, double r, double kept) {
        boolean fillLeft = op == ADD_FILL_0_IF_ABSENT || op == ADD_L_FILL_0_IF_ABSENT;
        boolean fillRight = op == ADD_FILL_0_IF_ABSENT || op == ADD_R_FILL_0_IF_ABSENT;
        if (Double.isNaN(l) && Double.isNaN(r)) {
            return Double.NaN;
        }
        if (Double.isNaN(l) && fillLeft) {
            l = 0;
        }
        if (Double.isNaN(r) && fillRight) {
            r = 0;
        }
        if (Double.isNaN(l) || Double.isNaN(r)) {
            return Double.NaN;
        }
        DoubleBinaryOperator arithmetic = switch (op) {
            case ADD, ADD_FILL_0_IF_ABSENT, ADD_L_FILL_0_IF_ABSENT, ADD_R_FILL_0_IF_ABSENT -> Double::sum;
            case SUB -> (a, b) -> a - b;
            case MUL -> (a, b) -> a * b;
            case DIV -> (a, b) -> a / b;
            default -> null;
        };
        if (arithmetic != null) {
            return arithmetic.applyAsDouble(l, r);
        }
        boolean holds = switch (op) {
            case CMPGT -> l > r;
            case CMPLT -> l < r;
            case CMPNE -> l != r;
            case CMPEQ -> l == r;
            case CMPGE -> l >= r;
            case CMPLE -> l <= r;
            default -> throw new IllegalArgumentException("Unknown operator: " + tokenImage[op]);
        };
        return holds ? kept : Double.NaN;
    }

    /** At each step, each matched series' latest point in the five minutes up to the step. */
    private Value instant(OcpPrometheusQueryMeta meta, long[] steps) {
        long offset = seconds(meta.getOffset());
        Map<Map<String, String>, List<MetricDataEntity>> points =
                points(meta, steps[0] - offset - LOOKBACK_SECONDS, steps[steps.length - 1] - offset);
        Map<Map<String, String>, double[]> out = new LinkedHashMap<>();
        points.forEach((labels, list) -> {
            double[] values = new double[steps.length];
            int next = 0;
            MetricDataEntity latest = null;
            for (int i = 0; i < steps.length; i++) {
                long at = steps[i] - offset;
                while (next < list.size() && list.get(next).getTimestamp() <= at) {
                    latest = list.get(next++);
                }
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
                double[] window = list.stream().filter(p -> p.getTimestamp() > to - range && p.getTimestamp() <= to)
                        .mapToDouble(MetricDataEntity::getValue).toArray();
                if (window.length < 2) {
                    values[i] = Double.NaN;
                } else if (func == DELTA) {
                    values[i] = window[window.length - 1] - window[0];
                } else {
                    double increase = 0;
                    for (int j = 1; j < window.length; j++) {
                        increase += window[j] >= window[j - 1] ? window[j] - window[j - 1] : window[j];
                    }
                    values[i] = func == RATE ? increase / range : increase;
                }
            }
            out.put(labels, values);
        });
        return new Value(0, out);
    }

    /** The points in [from, to] of the series the selector matches, keyed by labels, in time order. */
    private Map<Map<String, String>, List<MetricDataEntity>> points(OcpPrometheusQueryMeta meta, long from, long to) {
        Map<Long, Map<String, String>> series = metricSeriesDao.findByMetric(meta.getMetric());
        series.values().removeIf(labels -> !meta.getMatchers().stream().allMatch(m -> matches(m, labels)));
        Map<Map<String, String>, List<MetricDataEntity>> out = new LinkedHashMap<>();
        if (series.isEmpty()) {
            return out;
        }
        Map<String, List<Long>> idsByMetric = series.keySet().stream().collect(Collectors.groupingBy(
                id -> series.get(id).get(MetricSeriesDao.METRIC_NAME_LABEL), LinkedHashMap::new, Collectors.toList()));
        Map<Long, List<MetricDataEntity>> found = new HashMap<>();
        idsByMetric.forEach((metric, ids) -> found.putAll(storeOf(metric).scan(ids, from, to)));
        series.forEach((id, labels) -> {
            Map<String, String> key = new TreeMap<>(labels);
            key.remove(MetricSeriesDao.METRIC_NAME_LABEL);
            List<MetricDataEntity> list = new ArrayList<>(found.getOrDefault(id, List.of()));
            list.sort(Comparator.comparing(MetricDataEntity::getTimestamp));
            out.put(key, list);
        });
        return out;
    }

    /** The minute store for a metric listed under minute in self_metric.yaml, else the second store. */
    private IIntervalMetricDataStore storeOf(String metric) {
        return selfMetricConfigs.getOrDefault(metric, new InnerMetricConfig()).getStoreSupplier(MetricServiceType.LOCAL)
                .get();
    }

    /** An absent label matches as the empty string, as in PromQL. */
    private static boolean matches(LabelMatcher matcher, Map<String, String> labels) {
        String value = labels.getOrDefault(matcher.getName(), "");
        return switch (matcher.getOp()) {
            case EQ -> value.equals(matcher.getValue());
            case NEQ -> !value.equals(matcher.getValue());
            case EQ_REGEX -> OcpPrometheusRegexMatcher.matchString(value, matcher.getValue());
            default -> !OcpPrometheusRegexMatcher.matchString(value, matcher.getValue());
        };
    }

    private static long seconds(Duration duration) {
        return duration == null ? 0 : duration.getSeconds();
    }

    private static double[] filled(int n, double value) {
        double[] values = new double[n];
        Arrays.fill(values, value);
        return values;
    }
}
