/*
 * Reads stored points of known series from SLS by turning each series' labels back into a query.
 * scan fetches the labels through the MetricSeriesDao bean, issues one query per series, and keeps
 * the samples inside the window. batchQuery reuses scan over the span of the wanted timestamps,
 * then keeps only the points at those exact timestamps. A single HTTP caller is built from the
 * properties and shared by all queries until close releases it.
 */
package com.veldevel.ocp.monitor.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.web.HttpCaller;
import com.veldevel.ocp.core.util.web.HttpCaller.HttpClientConfig;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.entity.MetricDataEntity;
import com.veldevel.ocp.monitor.model.properties.SLSMetricProperties;
import com.veldevel.ocp.monitor.storage.MetricSeriesDao;
import com.veldevel.ocp.monitor.util.PrometheusUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * The points of series read from SLS. A series of the series table is asked for as a selector of
 * its metric and labels over the window, a range vector at the window's end, through the
 * Prometheus query API of the configured project and metric store, which answers its stored
 * samples.
 */
public class SLSMetricDataStore implements IIntervalMetricDataStore, AutoCloseable {

    /**
     * The project name fills both the host prefix and the first path segment.
     */
    private static final String SLS_QUERY_TEMPLATE = "http://%s.%s/prometheus/%s/%s/api/v1/query";

    private final String queryUrl;

    private final HttpCaller httpCaller;

    public SLSMetricDataStore(SLSMetricProperties properties) {
        this.queryUrl = String.format(SLS_QUERY_TEMPLATE, properties.getSlsProjectName(), properties.getSlsEndpoint(),
                properties.getSlsProjectName(), properties.getSlsMetricStoreName());
        this.httpCaller = new HttpCaller(HttpClientConfig.builder().username(properties.getUserName())
                .password(properties.getPassword()).connectTimeoutMs(properties.getConnectTimeout())
                .readTimeoutMs(properties.getReadTimeout()).maxTotalConnections(properties.getMaxTotalConnections())
                .maxConnectionsPerRoute(properties.getMaxConnectionsPerRoute()).build());
    }

    @Override
    public Map<Long, List<MetricDataEntity>> scan(List<Long> seriesIds, Long startTime, Long endTime) {
        Map<Long, List<MetricDataEntity>> result = new HashMap<>();
        BeanUtils.getBean(MetricSeriesDao.class).findByIds(seriesIds).forEach((id, labels) -> {
            // The labels from MetricSeriesDao include the __name__ label, so the selector names
            // the metric too. For labels {__name__=cpu, host=h1}, start 100 and end 160, it is
            // {__name__="cpu",host="h1"}[61s]; the +1 makes the range reach back far enough to
            // cover both ends.
            String selector = labels.entrySet().stream().map(e -> e.getKey() + "=\"" + e.getValue() + "\"")
                    .collect(Collectors.joining(",", "{", "}")) + "[" + (endTime - startTime + 1) + "s]";
            List<MetricDataEntity> points = new ArrayList<>();
            // path returns a missing node for an absent field, and iterating a missing node yields
            // nothing, so an answer without data or result gives no points.
            for (JsonNode series : query(selector, endTime).path("data").path("result")) {
                for (JsonNode value : series.path("values")) {
                    // Each value is a [timestamp, value] pair; a fractional timestamp is truncated
                    // to whole seconds by asLong.
                    long timestamp = value.get(0).asLong();
                    // The range vector can reach one second before the window. With start 100 and
                    // end 160 it covers back to 99, so a sample at 99 is dropped here.
                    if (timestamp >= startTime) {
                        points.add(new MetricDataEntity(id, timestamp,
                                PrometheusUtils.parseDoubleSafely(value.get(1).asText())));
                    }
                }
            }
            // A series without points gets no key, so callers see it as missing rather than as an
            // empty list.
            if (!points.isEmpty()) {
                result.put(id, points);
            }
        });
        return result;
    }

    @Override
    public Map<Long, List<MetricDataEntity>> batchQuery(List<Long> seriesIds, List<Long> timestamps) {
        // An empty timestamp list makes orElseThrow fail with NoSuchElementException.
        Set<Long> wanted = new HashSet<>(timestamps);
        Map<Long, List<MetricDataEntity>> result = scan(seriesIds, timestamps.stream().min(Long::compare).orElseThrow(),
                timestamps.stream().max(Long::compare).orElseThrow());
        // For timestamps [100, 160], scan covers every sample from 100 to 160, and here only those
        // at exactly 100 or 160 are kept.
        result.values().forEach(points -> points.removeIf(p -> !wanted.contains(p.getTimestamp())));
        // Series left with no points are removed, so the result has the same no-empty-lists shape
        // that scan gives.
        result.values().removeIf(List::isEmpty);
        return result;
    }

    private JsonNode query(String query, long time) {
        // The query is encoded here, and build(true) marks the components as already encoded, so
        // the builder does not encode them a second time.
        URI uri = UriComponentsBuilder.fromHttpUrl(queryUrl)
                .queryParam("query", URLEncoder.encode(query, StandardCharsets.UTF_8))
                .queryParam("time", time).build(true).toUri();
        try {
            // An empty answer and a status other than success both become IOException. That
            // exception is wrapped unchecked so it can leave scan's forEach lambda.
            JsonNode answer = httpCaller.getForObject(uri, JsonNode.class).orElseThrow(
                    () -> new IOException("No answer from " + uri));
            if (!"success".equals(answer.path("status").asText())) {
                throw new IOException("Query failed: " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Releases the connections of the shared caller; do not query after this.
        httpCaller.close();
    }
}
