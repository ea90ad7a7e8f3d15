package com.veldevel.ocp.monitor.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Response;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExporterRequestHelperTest {

    @Autowired
    private ExporterRequestHelper helper;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ConfigurableEnvironment environment;

    private final Map<String, Headers> received = new ConcurrentHashMap<>();
    private final AtomicInteger proxiedConnections = new AtomicInteger();
    private HttpServer exporter;
    private ServerSocket proxy;

    @BeforeEach
    void startExporterAndProxy() throws Exception {
        exporter = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        exporter.setExecutor(Executors.newCachedThreadPool());
        exporter.createContext("/", exchange -> {
            received.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                sleep(1500);
            } else if (exchange.getRequestURI().getPath().equals("/held")) {
                sleep(500);
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        exporter.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptSocks5, "test-socks5");
        acceptor.setDaemon(true);
        acceptor.start();

        jdbcTemplate.update("INSERT INTO compute_vpc (id, name) VALUES (9101, 'vpc-direct'), (9102, 'vpc-proxied'),"
                + " (9103, 'vpc-local')");
        jdbcTemplate.update("INSERT INTO compute_host (id, inner_ip_address, status, vpc_id) VALUES "
                + "(9101, '127.0.0.1', 'ONLINE', 9101), (9102, '127.0.0.1', 'ONLINE', 9101), "
                + "(9103, '127.0.0.1', 'ONLINE', 9102), (9104, '127.0.0.1', 'ONLINE', 9101), "
                + "(9105, '127.0.0.1', 'ONLINE', 9103)");
        jdbcTemplate.update("INSERT INTO agent_credential (host_id, auth_type, username, secret) VALUES "
                + "(9101, 'BASIC', 'agent', 'pass1'), (9102, 'DIGEST', 'agent', 'secret2'), "
                + "(9103, 'BASIC', 'agent', 'pass3'), (9105, 'BASIC', 'agent', 'pass5')");
        environment.getPropertySources().addFirst(new MapPropertySource("vpc-proxy",
                Map.of("ocp.monitor.vpc-socks5-proxy.vpc-proxied", "127.0.0.1:" + proxy.getLocalPort(),
                        "ocp.monitor.vpc-socks5-proxy.vpc-local", "localhost:" + proxy.getLocalPort())));
    }

    @AfterEach
    void stop() throws Exception {
        environment.getPropertySources().remove("vpc-proxy");
        jdbcTemplate.update("DELETE FROM agent_credential WHERE host_id BETWEEN 9101 AND 9105");
        jdbcTemplate.update("DELETE FROM compute_host WHERE id BETWEEN 9101 AND 9105");
        jdbcTemplate.update("DELETE FROM compute_vpc WHERE id BETWEEN 9101 AND 9103");
        exporter.stop(0);
        proxy.close();
    }

    private OcpExporterAddr addr(long hostId, String path, int scrapeInterval) {
        return OcpExporterAddr.builder().hostId(hostId).port(exporter.getAddress().getPort()).path(path)
                .scrapeInterval(scrapeInterval).build();
    }

    private Response call(long hostId, String path, int scrapeInterval) throws Exception {
        return helper.get(addr(hostId, path, scrapeInterval)).get(10, TimeUnit.SECONDS);
    }

    @Test
    void requestsExportersWithTheHostCredentialTimeoutAndProxy() throws Exception {
        assertThat(helper.get(addr(9101, "/basic", 15))).isNull();
        helper.refresh();
        String traceId = TraceUtils.getTraceId();

        assertThat(call(9101, "/basic", 15).getResponseBody()).isEqualTo("ok");
        Headers basic = received.get("/basic");
        assertThat(basic.getFirst("Authorization")).isEqualTo("Basic "
                + Base64.getEncoder().encodeToString("agent:pass1".getBytes(StandardCharsets.UTF_8)));
        assertThat(basic.getFirst("X-OCP-Trace-ID")).isEqualTo(traceId);

        assertThat(call(9102, "/digest", 60).getStatusCode()).isEqualTo(200);
        Headers digest = received.get("/digest");
        String date = digest.getFirst("Date");
        assertThat(date).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret2".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = String.join("\n", "GET", "/digest", "", date, traceId);
        assertThat(digest.getFirst("Authorization")).isEqualTo("Digest agent:" + Base64.getEncoder()
                .encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
        assertThat(digest.getFirst("X-OCP-Trace-ID")).isEqualTo(traceId);

        assertThatThrownBy(() -> helper.get(addr(9104, "/none", 15))).hasMessageContaining("hostId=9104");
        // second scrapes read for 1 s at most, minute scrapes for 30 s
        assertThatThrownBy(() -> call(9101, "/slow", 15))
                .isInstanceOf(ExecutionException.class).hasCauseInstanceOf(TimeoutException.class);
        assertThat(call(9101, "/slow", 60).getStatusCode()).isEqualTo(200);
        assertThatThrownBy(() -> helper.get(addr(9101, "/basic", 0))).hasMessage("Invalid scrape interval.");

        assertThat(proxiedConnections.get()).isZero();
        assertThat(call(9103, "/proxied", 3600).getStatusCode()).isEqualTo(200);
        assertThat(received).containsKey("/proxied");
        assertThat(proxiedConnections.get()).isEqualTo(1);
        // six clients, one per timeout set (second, minute) and proxy (none, 127.0.0.1, localhost), all
        // with a request in flight
        List<ListenableFuture<Response>> inFlight = new ArrayList<>();
        for (long hostId : new long[] {9101, 9103, 9105}) {
            inFlight.add(helper.get(addr(hostId, "/held", 15)));
            inFlight.add(helper.get(addr(hostId, "/held", 60)));
        }
        for (ListenableFuture<Response> response : inFlight) {
            assertThat(response.get(10, TimeUnit.SECONDS).getStatusCode()).isEqualTo(200);
        }

        helper.invalidConnectPropertiesCache(9101L);
        assertThatThrownBy(() -> helper.get(addr(9101, "/basic", 15))).hasMessageContaining("hostId=9101");
        assertThat(call(9102, "/digest", 60).getStatusCode()).isEqualTo(200);
        helper.cleanCache();
        assertThatThrownBy(() -> helper.get(addr(9102, "/digest", 60))).hasMessageContaining("hostId=9102");
    }

    /**
     * A SOCKS5 proxy without authentication that connects to the IPv4 address asked for.
     */
    private void acceptSocks5() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                proxiedConnections.incrementAndGet();
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                in.readByte();
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[] {5, 0});
                byte[] request = new byte[10];
                in.readFully(request);
                Socket target = new Socket(InetAddress.getByAddress(new byte[] {request[4], request[5], request[6],
                        request[7]}), ((request[8] & 0xff) << 8) | (request[9] & 0xff));
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                pipe(in, target.getOutputStream());
                pipe(target.getInputStream(), out);
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
                to.close();
            } catch (Exception ignored) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
