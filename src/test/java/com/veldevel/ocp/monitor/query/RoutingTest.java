/*
 * Checks that a metric query asked of this node is routed by resource to a second node. The second
 * node is another JVM running the same application on a free port against the same database.
 * startNode2 launches it and waits for its health endpoint, and the test registers both nodes in
 * distributed_server. It then compares the series answered with node 2 up and after stopNode2 has
 * ended it. stopNode2 runs again after all tests, so it must tolerate a process that has already
 * exited.
 */
package com.veldevel.ocp.monitor.query;

import static com.veldevel.ocp.monitor.constants.VectorSelectorType.MATCH_REGEX;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.OcpMonitorApplication;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/** Node 2 is the program in a process of its own, on a free port, over the same database. */
class RoutingTest extends LocalStoreTestBase {

    private static Process node2;
    private static int port2;


    @BeforeAll
    static void startNode2(@Autowired Environment environment) throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed again before node 2
        // is told to bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port2 = socket.getLocalPort();
        }
        // Node 2 runs on the same java executable and classpath as this JVM. It gets the same
        // datasource URL, so both nodes read the same hosts, data points and server registry. Its
        // combined output goes to target/routing-node2.log.
        node2 = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Xmx512m", "-cp",
                System.getProperty("java.class.path"), OcpMonitorApplication.class.getName(),
                "--server.port=" + port2, "--spring.datasource.url=" + environment.getProperty("spring.datasource.url"))
                .redirectErrorStream(true).redirectOutput(new File("target/routing-node2.log")).start();
        HttpRequest health = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port2 + "/actuator/health")).build();
        // The health endpoint is polled up to 180 times, sleeping 1 s after each failed try. Any
        // HTTP response counts as started, because only IOException is caught and the status is
        // not checked.
        for (int i = 0; i < 180; i++, Thread.sleep(1000)) {
            try {
                HttpClient.newHttpClient().send(health, HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                // not up yet
            }
        }
        throw new IllegalStateException("node 2 did not start, see target/routing-node2.log");
    }

    @AfterAll
    static void stopNode2() throws InterruptedException {
        // Waiting for exit makes sure node 2 is gone before the next assertion. Destroying a
        // process that has already exited has no effect, so the second call after all tests is
        // harmless.
        node2.destroy();
        node2.waitFor();
    }

    private static final VectorSelectorType EQ = VectorSelectorType.MATCH_EQ;

    private List<String> query(String ip, VectorSelectorType match) {
        MetricQueryParam param = MetricQueryParam.builder().metric("q_host")
                .prometheusLabels(List.of(new OcpPrometheusLabel("svr_ip", ip, match))).groupBy(List.of())
                .startTime(at(60)).endTime(at(60)).interval(60L).build();
        // a failed route leaves the metric out
        return List.copyOf(values(Objects.requireNonNullElse(
                helper.getMetricQueryService("local").queryMetric(param), List.of())).keySet());
    }

    @Test
    void aResourceOfTheOtherNodeIsAnsweredByItAndTheRestLocally() throws InterruptedException {
        item("q_host", "host_cpu{@LABELS}");
        List.of("10.9.0.1", "10.9.0.2", "10.9.9.9").forEach(ip -> write("host_cpu", Map.of("svr_ip", ip), 60, 1));
        jdbcTemplate.update("DELETE FROM compute_host WHERE id IN (9001, 9002)");
        jdbcTemplate.update("INSERT INTO compute_host (id, inner_ip_address, status) VALUES (9001, '10.9.0.1', 'ONLINE'), "
                + "(9002, '10.9.0.2', 'ONLINE')");
        // this node first, then node 2: by host id mod 2, host 9001 is node 2's and host 9002 this node's
        jdbcTemplate.update("DELETE FROM distributed_server");
        localServer.beat();
        // Node 2 is registered under this node's own IP with port2, the port it listens on.
        jdbcTemplate.update("INSERT INTO distributed_server (ip, port, last_beat_ms) VALUES (?, ?, ?)",
                localServer.getIp(), port2, System.currentTimeMillis());

        // With node 2 running, the series of its host is returned through it.
        assertThat(query("10.9.0.1", EQ)).containsExactly("{svr_ip=10.9.0.1}");
        // without node 2 its resource goes unanswered; the rest is still answered here
        stopNode2();
        assertThat(query("10.9.0.1", EQ)).isEmpty();
        assertThat(query("10.9.0.2", EQ)).containsExactly("{svr_ip=10.9.0.2}");
        // A regex selector that matches node 2's host is still answered by this node.
        assertThat(query("10\\.9\\.0\\.1", MATCH_REGEX)).containsExactly("{svr_ip=10.9.0.1}");
        // An IP with no host row is answered locally.
        assertThat(query("10.9.9.9", EQ)).containsExactly("{svr_ip=10.9.9.9}");
        // Removing node 2's row leaves distributed_server to this node only.
        jdbcTemplate.update("DELETE FROM distributed_server WHERE port = ?", port2);
    }
}
