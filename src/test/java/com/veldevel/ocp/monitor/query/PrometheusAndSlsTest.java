package com.veldevel.ocp.monitor.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.properties.PrometheusMetricProperties;
import com.veldevel.ocp.monitor.model.properties.SLSMetricProperties;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The services against a small server on loopback that answers the Prometheus query-range API: a
 * series labelled with the host the query names, its NaN and +Inf samples among others; status
 * error for a query of `fail`.
 */
class PrometheusAndSlsTest extends LocalStoreTestBase {

    private static HttpServer server;
    /** Each request: path, query, Authorization header, and whether it met the other batch request. */
    private static final List<List<String>> requests = new CopyOnWriteArrayList<>();
    private static volatile CountDownLatch batch;

    @Autowired
    private MetricQueryServiceHelper metricQueryServiceHelper;
    @Autowired
    private PrometheusMetricProperties prometheusProperties;
    @Autowired
    private SLSMetricProperties slsProperties;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            CountDownLatch latch = batch;
            boolean met = false;
            if (latch != null) {
                latch.countDown();
                met = await(latch);
            }
            requests.add(List.of(exchange.getRequestURI().getPath(), query,
                    String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), String.valueOf(met)));
            Matcher host = Pattern.compile("host=\"(\\w+)\"").matcher(query);
            String body = query.contains("fail") ? "{\"status\":\"error\",\"error\":\"bad\"}"
                    : "{\"status\":\"success\",\"data\":{\"resultType\":\"matrix\",\"result\":[{\"metric\":{\"host\":\""
                    + (host.find() ? host.group(1) : "") + "\"},\"values\":[[60,\"1\"],[120,\"NaN\"],[180,\"+Inf\"],"
                    + "[240,\"2\"]]}]}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void prometheusAtTheServer() {
        requests.clear();
        batch = null;
        prometheusProperties.setAddress("127.0.0.1");
        prometheusProperties.setPort(server.getAddress().getPort());
        prometheusProperties.getAuthentication().setUsername("prom");
        prometheusProperties.getAuthentication().setPassword("pw");
        metricQueryServiceHelper.refreshMetricQueryService("prometheus");
    }

    private static MetricQueryParam param(String metric, String host) {
        return MetricQueryParam.builder().metric(metric).prometheusLabels(List.of(new OcpPrometheusLabel("host", host)))
                .startTime(at(60)).endTime(at(240)).interval(60L).build();
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void prometheusBuildsItsUrlSendsCredentialsAndDropsNaNAndInfiniteSamples() {
        PrometheusMetricQueryService prometheus =
                (PrometheusMetricQueryService) metricQueryServiceHelper.getMetricQueryService("prometheus");
        int port = server.getAddress().getPort();
        assertThat(prometheus.getQueryRangeUrl()).isEqualTo("http://127.0.0.1:" + port + "/api/v1/query_range");
        item("q_up", "up{@LABELS}");
        List<OcpPrometheusQueryResult> results = prometheus.queryMetric(param("q_up", "a"));
        assertThat(requests).containsExactly(List.of("/api/v1/query_range",
                "query=up{host=\"a\"}&start=60&end=240&step=60", basic("prom", "pw"), "false"));
        assertThat(results).singleElement().satisfies(r -> {
            assertThat(r.getMeasurement().getMetric()).isEqualTo("q_up");
            assertThat(r.getMeasurement().getLabels()).containsExactlyEntriesOf(Map.of("host", "a"));
            assertThat(r.getData()).extracting("timestamp", "value").containsExactly(tuple(60L, 1.0), tuple(240L, 2.0));
        });
        assertThatThrownBy(() -> prometheus.evalExpr("fail", 60, 240, 60)).isInstanceOf(RuntimeException.class);
        assertThat(prometheus.validateProperties()).isTrue();
        prometheusProperties.setAddress("");
        assertThatThrownBy(prometheus::validateProperties).hasMessage("prometheus metric address is empty");
    }

    @Test
    void slsBuildsItsUrlAndSendsItsAccessKey() {
        int port = server.getAddress().getPort();
        // project 127 at endpoint 0.0.1:port makes the project's host 127.0.0.1:port
        slsProperties.setSlsProjectName("127");
        slsProperties.setSlsEndpoint("0.0.1:" + port);
        slsProperties.setSlsMetricStoreName("store");
        slsProperties.setUserName("ak");
        slsProperties.setPassword("sk");
        metricQueryServiceHelper.refreshMetricQueryService("sls");
        SLSMetricQueryService sls = (SLSMetricQueryService) metricQueryServiceHelper.getMetricQueryService("sls");
        assertThat(sls.getQueryRangeUrl())
                .isEqualTo("http://127.0.0.1:" + port + "/prometheus/127/store/api/v1/query_range");
        assertThat(sls.evalExpr("up{host=\"b\"}", 60, 240, 60)).singleElement()
                .satisfies(r -> assertThat(r.getMeasurement().getLabels()).containsEntry("host", "b"));
        assertThat(requests).containsExactly(List.of("/prometheus/127/store/api/v1/query_range",
                "query=up{host=\"b\"}&start=60&end=240&step=60", basic("ak", "sk"), "false"));
        assertThat(sls.validateProperties()).isTrue();
        slsProperties.setPassword(null);
        assertThatThrownBy(sls::validateProperties).hasMessage("sls access-secret is empty");
    }

    @Test
    void aBatchRunsInParallelAndAFailedMemberEmptiesIt() {
        item("q_up", "up{@LABELS}");
        item("q_fail", "fail{@LABELS}");
        var prometheus = metricQueryServiceHelper.getMetricQueryService("prometheus");
        batch = new CountDownLatch(2);
        var results = prometheus.batchQueryMetric(BatchMetricQueryParams.builder()
                .items(List.of(param("q_up", "a"), param("q_up", "b"))).build());
        assertThat(requests).extracting(r -> r.get(3)).containsExactly("true", "true");
        assertThat(results.get("q_up")).extracting(r -> r.getMeasurement().getLabels().get("host"))
                .containsExactlyInAnyOrder("a", "b");

        batch = null;
        assertThat(prometheus.batchQueryMetric(BatchMetricQueryParams.builder()
                .items(List.of(param("q_up", "a"), param("q_fail", "a"))).build())).isEmpty();
    }
}
