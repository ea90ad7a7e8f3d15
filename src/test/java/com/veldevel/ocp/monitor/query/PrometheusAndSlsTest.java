/*
 * Tests the Prometheus and SLS query services against two loopback servers started once for the
 * class: one plain HTTP and one HTTPS with a key pair made by keytool. Both servers run answer(),
 * which records each request in the static requests list and can hold requests on the static batch
 * latch, so a test can tell whether two requests were in flight together. Before each test that
 * shared state is reset and the Prometheus settings point at the HTTP server; the SLS test points
 * its own settings at the HTTPS one.
 */
package com.veldevel.ocp.monitor.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.veldevel.ocp.monitor.model.properties.PrometheusMetricProperties;
import com.veldevel.ocp.monitor.model.properties.SLSMetricProperties;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Against a server on loopback answering the query-range API, over HTTP and over HTTPS: a series of
 * host a or b as the query names, NaN and +Inf among its samples; status error for a query of `fail`.
 */
class PrometheusAndSlsTest extends LocalStoreTestBase {

    private static HttpServer server;
    private static HttpsServer tlsServer;
    /** Per request: path?query, Authorization, and whether it met the other request of a batch. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile CountDownLatch batch;

    @Autowired
    private PrometheusMetricProperties prometheusProperties;
    @Autowired
    private SLSMetricProperties slsProperties;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
        for (HttpServer each : List.of(server, tlsServer)) {
            // The pool is needed for the batch test. Without an executor the server handles
            // exchanges on its own dispatch thread, so a request waiting on the latch would keep
            // the second one from being read.
            each.setExecutor(Executors.newCachedThreadPool());
            each.createContext("/", PrometheusAndSlsTest::answer);
            each.start();
        }
    }

    /**
     * A key for 127.0.0.1 made by keytool, in a store that this JVM's clients are told to trust.
     */
    private static SSLContext trustedContext() throws Exception {
        Path store = Files.createTempDirectory("sls").resolve("tls.p12");
        // waitFor blocks until keytool has written the store, which is read just below; the san
        // entry makes the certificate valid for the IP address that clients dial.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", store.toString(), "-storepass", "secret", "-alias", "sls", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor();
        // The same store serves as the server's key store and as the trust store for clients in
        // this JVM, so the SLS client accepts the self-made certificate.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        boolean met = false;
        // With a latch of two, each request counts down and then waits up to 5 seconds. met is
        // true only if the other request also arrived in that time; a lone request waits the full
        // 5 seconds and records false.
        if (batch != null) {
            batch.countDown();
            met = Uninterruptibles.awaitUninterruptibly(batch, 5, TimeUnit.SECONDS);
        }
        requests.add(exchange.getRequestURI().getPath() + "?" + query + " "
                + exchange.getRequestHeaders().getFirst("Authorization") + " " + met);
        // A query naming fail gets an error status. Any other query gets one series, of host b if
        // the query holds "b" and of host a otherwise, with NaN at 120 and +Inf at 180 between the
        // finite samples.
        byte[] body = (query.contains("fail") ? "{\"status\":\"error\"}" : "{\"status\":\"success\",\"data\":{"
                + "\"result\":[{\"metric\":{\"host\":\"" + (query.contains("\"b\"") ? "b" : "a") + "\"},"
                + "\"values\":[[60,\"1\"],[120,\"NaN\"],[180,\"+Inf\"],[240,\"2\"]]}]}}").getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        tlsServer.stop(0);
        // Clearing the trust settings keeps them from reaching later test classes in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }
    @BeforeEach
    void prometheusAtTheServer() {
        requests.clear();
        batch = null;
        prometheusProperties.setAddress("127.0.0.1");
        prometheusProperties.setPort(server.getAddress().getPort());
        prometheusProperties.getAuthentication().setUsername("prom");
        prometheusProperties.getAuthentication().setPassword("pw");
        helper.refreshMetricQueryService("prometheus");
        // The base class has already deleted the q_ items, so q_up is added again for every test.
        item("q_up", "up{@LABELS}");
    }

    private static MetricQueryParam param(String metric, String host) {
        return MetricQueryParam.builder().metric(metric).prometheusLabels(List.of(new OcpPrometheusLabel("host", host)))
                .startTime(at(60)).endTime(at(240)).interval(60L).build();
    }

    private static String request(String path, String host, String credentials, boolean met) {
        // Builds the expected record of one request: the query that up{@LABELS} becomes for the
        // given host, the range of param(), the Basic credentials in Base64 and the met flag.
        return path + "?query=up{host=\"" + host + "\"}&start=60&end=240&step=60 Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes()) + " " + met;
    }

    @Test
    void prometheusBuildsItsUrlSendsCredentialsAndDropsNaNAndInfiniteSamples() {
        var prometheus = (PrometheusMetricQueryService) helper.getMetricQueryService("prometheus");
        assertThat(prometheus.getQueryRangeUrl())
                .isEqualTo("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/query_range");
        assertThat(prometheus.queryMetric(param("q_up", "a"))).singleElement().satisfies(r -> {
            assertThat(r.getMeasurement().getMetric()).isEqualTo("q_up");
            assertThat(r.getMeasurement().getLabels()).isEqualTo(Map.of("host", "a"));
            // Of the four samples only those at 60 and 240 stay; NaN at 120 and +Inf at 180 are
            // dropped.
            assertThat(r.getData()).extracting("timestamp", "value").containsExactly(tuple(60L, 1.0), tuple(240L, 2.0));
        });
        assertThat(requests).containsExactly(request("/api/v1/query_range", "a", "prom:pw", false));
        // a metric without an item is queried as nothing
        assertThat(prometheus.queryMetric(param("q_none", "a"))).isNullOrEmpty();
        // The query text contains fail, so the server answers with an error status.
        assertThatThrownBy(() -> prometheus.evalExpr("fail", 60, 240, 60)).isInstanceOf(RuntimeException.class);
        assertThat(prometheus.validateProperties()).isTrue();
        // This changes the shared properties bean; the @BeforeEach sets the address again for the
        // next test.
        prometheusProperties.setAddress("");
        assertThatThrownBy(prometheus::validateProperties).hasMessage("prometheus metric address is empty");
    }

    @Test
    void slsBuildsItsUrlAndSendsItsAccessKey() {
        int port = tlsServer.getAddress().getPort();
        // project 127 at endpoint 0.0.1:port: the host is 127.0.0.1:port
        slsProperties.setSlsProjectName("127");
        slsProperties.setSlsEndpoint("0.0.1:" + port);
        slsProperties.setSlsMetricStoreName("store");
        slsProperties.setUserName("ak");
        slsProperties.setPassword("sk");
        helper.refreshMetricQueryService("sls");
        var sls = (SLSMetricQueryService) helper.getMetricQueryService("sls");
        String path = "/prometheus/127/store/api/v1/query_range";
        assertThat(sls.getQueryRangeUrl()).isEqualTo("https://127.0.0.1:" + port + path);
        // The query names host b, so the server answers with a single series of host b.
        assertThat(sls.evalExpr("up{host=\"b\"}", 60, 240, 60)).hasSize(1);
        assertThat(requests).containsExactly(request(path, "b", "ak:sk", false));
        assertThat(sls.validateProperties()).isTrue();
        // Nothing resets the SLS settings between tests, so this removal lasts for the rest of the
        // class.
        slsProperties.setPassword(null);
        assertThatThrownBy(sls::validateProperties).hasMessage("sls access-secret is empty");
    }

    @Test
    void aBatchRunsInParallelAndAFailedMemberFailsIt() {
        item("q_fail", "fail{@LABELS}");
        var prometheus = helper.getMetricQueryService("prometheus");
        // With a count of two, both requests of the batch must reach the server before either may
        // be answered.
        batch = new CountDownLatch(2);
        var results = prometheus.batchQueryMetric(BatchMetricQueryParams.builder()
                .items(List.of(param("q_up", "a"), param("q_up", "b"))).build());
        // true on both records means the two requests were in flight at the same time; sent one
        // after the other, the first would time out and record false.
        assertThat(requests).allMatch(r -> r.endsWith(" true")).hasSize(2);
        assertThat(results.get("q_up")).extracting(r -> r.getMeasurement().getLabels().get("host"))
                .containsExactlyInAnyOrder("a", "b");
        // Without the latch the failing batch does not wait. Its q_fail member becomes
        // fail{host="a"}, and the error status of that answer makes the whole call throw.
        batch = null;
        assertThatThrownBy(() -> prometheus.batchQueryMetric(BatchMetricQueryParams.builder()
                .items(List.of(param("q_up", "a"), param("q_fail", "a"))).build())).isInstanceOf(RuntimeException.class);
    }
}
