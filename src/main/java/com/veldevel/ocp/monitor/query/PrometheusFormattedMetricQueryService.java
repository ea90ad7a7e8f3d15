/*
 * Runs range queries against a Prometheus-style HTTP API and returns the series it gets back as
 * OcpPrometheusQueryResult lists keyed by metric name. Each public query method converts its
 * parameters into raw inner params, and query passes them through adaptParam. A single adapted
 * param then runs on the calling thread; several run on a thread pool created for that call. Every
 * request goes through one shared HttpCaller to the URL a subclass supplies, and transferResult
 * maps the JSON reply, dropping non-finite samples. close() releases the HTTP client, so it should
 * be called only after the last query.
 */
package com.veldevel.ocp.monitor.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.concurrency.ExecutorUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.web.HttpCaller;
import com.veldevel.ocp.core.util.web.HttpCaller.HttpClientConfig;
import com.veldevel.ocp.monitor.AbstractMetricQueryService;
import com.veldevel.ocp.monitor.model.MetricQueryFutureResult;
import com.veldevel.ocp.monitor.model.OcpPrometheusData;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.RawInnerQueryParam;
import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.model.properties.MetricQueryProperties;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.query.util.MetricQueryConverter;
import com.veldevel.ocp.monitor.query.util.MetricQueryExecutor;
import com.veldevel.ocp.monitor.util.PrometheusUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * MetricService service
 *
 */
@Slf4j
public abstract class PrometheusFormattedMetricQueryService extends AbstractMetricQueryService implements AutoCloseable {

    /**
     * One client built from the properties and shared by every query, including those running on
     * pool threads in concurrentQuery.
     */
    private final HttpCaller httpCaller;

    public PrometheusFormattedMetricQueryService(MetricQueryProperties properties) {
        HttpClientConfig httpClientConfig = HttpClientConfig.builder()
                .username(properties.getUserName()).password(properties.getPassword())
                .connectTimeoutMs(properties.getConnectTimeout()).readTimeoutMs(properties.getReadTimeout())
                .maxTotalConnections(properties.getMaxTotalConnections())
                .maxConnectionsPerRoute(properties.getMaxConnectionsPerRoute()).build();
        this.httpCaller = new HttpCaller(httpClientConfig);
    }

    /**
     * Full query_range endpoint with scheme, host and path; fromHttpUrl in innerQuery rejects
     * anything that is not an http or https URL, and innerQuery appends the query string to it.
     */
    abstract String getQueryRangeUrl();


    @Override
    public List<OcpPrometheusQueryResult> evalExpr(String expr, long startTime, long endTime, long step) {
        // The param built here has no metric set, so transferResult leaves the measurement's
        // metric unset and the results carry only their labels.
        AdaptedInnerQueryParam param = AdaptedInnerQueryParam.builder().expression(expr).startTime(startTime)
                .endTime(endTime).step(step).build();
        return innerQuery(param);
    }


    @Override
    public List<OcpPrometheusQueryResult> queryMetric(MetricQueryParam param) {
        RawInnerQueryParam rawInnerQueryParam = MetricQueryConverter.paramToInnerParam(param);
        // The single converted param goes through the same path as the batch methods, and only the
        // list stored under the requested metric name is returned.
        return query(Collections.singletonList(rawInnerQueryParam)).get(param.getMetric());
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryMetrics(MetricQueryParams params) {
        List<RawInnerQueryParam> rawInnerQueryParams = MetricQueryConverter.paramsToInnerParams(params);
        return query(rawInnerQueryParams);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(BatchMetricQueryParams params) {
        List<RawInnerQueryParam> rawInnerQueryParams = MetricQueryConverter.batchToInnerParams(params);
        return query(rawInnerQueryParams);
    }

    private Map<String, List<OcpPrometheusQueryResult>> query(List<RawInnerQueryParam> rawInnerQueryParams) {
        // Null or empty input returns an immutable empty map without any HTTP call.
        if (CollectionUtils.isEmpty(rawInnerQueryParams)) {
            return Collections.emptyMap();
        }
        List<AdaptedInnerQueryParam> adaptedParams = adaptParam(rawInnerQueryParams);
        // A lone query runs on the calling thread, so no pool is created; the result goes into a
        // mutable HashMap.
        if (adaptedParams.size() == 1) {
            AdaptedInnerQueryParam param = adaptedParams.get(0);
            Map<String, List<OcpPrometheusQueryResult>> res = new HashMap<>();
            List<OcpPrometheusQueryResult> queryResults = innerQuery(param);
            res.put(param.getMetric(), queryResults);
            return res;
        }
        // Several adapted params may carry the same metric, and concurrentQuery merges their lists
        // under that one key.
        return concurrentQuery(adaptedParams);
    }

    private List<OcpPrometheusQueryResult> innerQuery(AdaptedInnerQueryParam param) {
        // Every failure is logged with the param and rethrown as a RuntimeException: URI building,
        // the HTTP call, JSON mapping, or the UnexpectedException for a non-success status.
        try {
            // build query uri
            // the expression is encoded once here, so the builder is told not to encode it again
            String encodedExpression = URLEncoder.encode(escapeExpression(param.getExpression()),
                    StandardCharsets.UTF_8.toString());
            // URLEncoder does form encoding, so rate(x[1m]) is sent as rate%28x%5B1m%5D%29 and a
            // space becomes a plus sign; start, end and step are numbers and need no encoding.
            URI uri = UriComponentsBuilder.fromHttpUrl(this.getQueryRangeUrl())
                    .queryParam("query", encodedExpression)
                    .queryParam("start", param.getStartTime())
                    .queryParam("end", param.getEndTime())
                    .queryParam("step", param.getStep())
                    .build(true).toUri();

            Optional<PrometheusQueryResult> prometheusQueryResults =
                    httpCaller.getForObject(uri, PrometheusQueryResult.class);
            // An empty Optional becomes null, which transferResult turns into an empty list rather
            // than an error.
            PrometheusQueryResult prometheusQueryResult = prometheusQueryResults.orElse(null);
            return transferResult(param.getMetric(), prometheusQueryResult);
        } catch (Exception e) {
            log.error("Inner query failed, param = " + param, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each backslash is doubled before encoding, so a\b is sent as a\\b.
     */
    private String escapeExpression(String expression) {
        return StringUtils.replace(expression, "\\", "\\\\");
    }


    /**
     * A fresh pool sized to the number of queries is created per call and always shut down in the
     * finally block, even when a query fails.
     */
    private Map<String, List<OcpPrometheusQueryResult>> concurrentQuery(List<AdaptedInnerQueryParam> params) {
        Map<String, List<OcpPrometheusQueryResult>> resultMap = new HashMap<>();
        ThreadPoolExecutor executor = getQueryExecutor(params.size());
        try {
            List<MetricQueryFutureResult> futureResultList = new ArrayList<>();
            for (AdaptedInnerQueryParam p : params) {
                try {
                    // Each task runs innerQuery on a pool thread. If submission throws, that param
                    // never reaches futureResultList, so its metric can be absent from the
                    // returned map.
                    Future<List<OcpPrometheusQueryResult>> future = executor.submit(() -> innerQuery(p));
                    futureResultList.add(
                            MetricQueryFutureResult.builder().metric(p.getMetric()).future(future).build());
                } catch (Exception e) {
                    // skip failed metric
                    log.error("query metric async item:{}. Exception: {}", p, e.getMessage());
                }
            }
            // Futures are awaited in submission order, and each get waits at most two minutes; the
            // first failure or timeout ends the loop and the method.
            for (MetricQueryFutureResult futureResult : futureResultList) {
                try {
                    String metric = futureResult.getMetric();
                    if (resultMap.containsKey(metric)) {
                        List<OcpPrometheusQueryResult> resultList = resultMap.get(metric);
                        // Copying into a new ArrayList on the first put matters here: innerQuery
                        // can return the immutable Collections.emptyList(), which would reject
                        // addAll. For example, two params for metric cpu returning 3 and 2 series
                        // give one list of 5.
                        resultList.addAll(futureResult.getFuture().get(2, TimeUnit.MINUTES));
                    } else {
                        List<OcpPrometheusQueryResult> resultList =
                                new ArrayList<>(futureResult.getFuture().get(2, TimeUnit.MINUTES));
                        resultMap.put(metric, resultList);
                    }

                } catch (Exception e) {
                    // a single failed or timed-out query fails the whole batch, as a single query
                    // fails, so the caller never gets a partial batch or an empty one for no data
                    log.warn("get metric data metric:{}. get Exception: {}", futureResult.getMetric(), e.getMessage());
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt flag that get cleared before the exception is
                        // wrapped.
                        Thread.currentThread().interrupt();
                    }
                    throw new RuntimeException(e);
                }
            }
            return resultMap;
        } finally {
            ExecutorUtils.shutdown(executor, 1L);
        }
    }

    private MetricQueryExecutor getQueryExecutor(int coreSize) {
        // A new executor for every concurrent batch, with core size equal to the number of queries
        // and thread names prefixed metric-query-.
        return new MetricQueryExecutor(coreSize, "metric-query-");
    }

    @Override
    public void close() throws IOException {
        httpCaller.close();
    }

    private List<OcpPrometheusQueryResult> transferResult(String metric,
            PrometheusQueryResult prometheusQueryResult) {
        List<OcpPrometheusQueryResult> resultList = new ArrayList<>();
        if (prometheusQueryResult == null) {
            return Collections.emptyList();
        }
        if ("success".equals(prometheusQueryResult.getStatus()) && prometheusQueryResult.getData() != null) {
            PrometheusData prometheusData = prometheusQueryResult.getData();
            List<PrometheusResult> prometheusResults = prometheusData.getResult();
            if (CollectionUtils.isNotEmpty(prometheusResults)) {
                resultList = prometheusResults.stream().map(result -> {
                    try {
                        OcpPrometheusQueryResult ocpResult = new OcpPrometheusQueryResult();
                        List<PrometheusValue> values = result.getValues();
                        // Each sample's text is parsed with parseDoubleSafely, and points that
                        // parse to NaN or an infinite value are dropped. A series keeps its place
                        // in the result even if all of its points are dropped.
                        LinkedList<OcpPrometheusData> dataList = values.stream().map(
                                value -> new OcpPrometheusData(value.getTimestamp(),
                                        PrometheusUtils.parseDoubleSafely(value.getValue())))
                                .filter(data -> !Double.isNaN(data.getValue()) && Double.isFinite(data.getValue()))
                                .collect(Collectors.toCollection(LinkedList::new));
                        ocpResult.setData(dataList);

                        OcpPrometheusMeasurement measurement = new OcpPrometheusMeasurement();
                        // The reply's label map becomes the measurement labels, and the requested
                        // metric name is attached only when it is non-empty.
                        measurement.setLabels(result.getMetric());
                        if (StringUtils.isNotEmpty(metric)) {
                            measurement.setMetric(metric);
                        }
                        ocpResult.setMeasurement(measurement);
                        return ocpResult;
                    } catch (Exception e) {
                        log.error("Transfer prometheus result to ocp prometheus result failed. result = "
                                + result, e);
                        // One series that fails to map fails the whole query, which innerQuery
                        // wraps again.
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());
            }
            return resultList;

        } else {
            throw new UnexpectedException(ErrorCodes.SCAN_DATA_ERROR, //
                    "Range query prometheus api failed.");
        }
    }

    /**
     * Top-level shape of the JSON reply that Jackson maps; only status and data are read.
     */
    @Data
    public static class PrometheusQueryResult {

        private String status;
        private PrometheusData data;
    }

    @Data
    private static class PrometheusData {

        private String resultType;
        private List<PrometheusResult> result;
    }

    @Data
    private static class PrometheusResult {

        private Map<String, String> metric;
        private List<PrometheusValue> values;

        /**
         * Samples are parsed by hand because each one is a two-element array of a numeric
         * timestamp and a text value. asLong truncates a fractional timestamp, so 12.75 becomes
         * 12. A values node that is not an array leaves the list empty.
         */
        @JsonCreator
        public PrometheusResult(@JsonProperty("metric") Map<String, String> metric,
                @JsonProperty("values") JsonNode valuesNode) {
            this.metric = metric;
            this.values = new ArrayList<>();
            if (valuesNode.isArray()) {
                for (JsonNode valuePair : valuesNode) {
                    long timestamp = valuePair.get(0).asLong();
                    String value = valuePair.get(1).asText();
                    values.add(new PrometheusValue(timestamp, value));
                }
            }
        }
    }


    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class PrometheusValue {

        /**
         * The value stays text until transferResult parses it, so special values such as NaN can
         * be filtered out there.
         */
        private Long timestamp;
        private String value;
    }
}
