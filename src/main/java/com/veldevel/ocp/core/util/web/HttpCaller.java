/*
 * Wraps one pooled Apache client. The constructor turns the config into connection, pool, request
 * and routing settings and precomputes the auth header. The two public calls serialize with a
 * shared Jackson mapper and both go through execute, which adds the header and turns any non-2xx
 * answer into an IOException. Close releases the client and its pool.
 */
package com.veldevel.ocp.core.util.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * A pooled HTTP client for JSON calls. It sends basic authentication when a user name is set, uses
 * the given connect and read timeouts, and binds outbound connections to the local IP when one is
 * given. A status other than 2xx fails the call.
 */
public class HttpCaller implements Closeable {

    /**
     * Built once with Spring's Jackson defaults and shared by all instances; an ObjectMapper is
     * thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private final CloseableHttpClient client;

    /** The Authorization header value, null without a user name. */
    private final String authorization;

    @Data
    @Builder
    public static class HttpClientConfig {

        private String username;
        private String password;
        private Integer connectTimeoutMs;
        private Integer readTimeoutMs;
        private int maxTotalConnections;
        private int maxConnectionsPerRoute;
        private String localBindIp;
    }

    public HttpCaller(HttpClientConfig config) {
        ConnectionConfig.Builder connection = ConnectionConfig.custom();
        RequestConfig.Builder request = RequestConfig.custom();
        // An unset timeout leaves the library default in place.
        if (config.getConnectTimeoutMs() != null) {
            connection.setConnectTimeout(config.getConnectTimeoutMs(), TimeUnit.MILLISECONDS);
        }
        if (config.getReadTimeoutMs() != null) {
            // The read timeout is set twice: as the socket timeout on pooled connections and as
            // the response timeout of each request.
            connection.setSocketTimeout(config.getReadTimeoutMs(), TimeUnit.MILLISECONDS);
            request.setResponseTimeout(config.getReadTimeoutMs(), TimeUnit.MILLISECONDS);
        }
        PoolingHttpClientConnectionManagerBuilder pool = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(connection.build());
        // Zero or less keeps the pool's own limit; the int fields default to 0 when the builder
        // leaves them unset.
        if (config.getMaxTotalConnections() > 0) {
            pool.setMaxConnTotal(config.getMaxTotalConnections());
        }
        if (config.getMaxConnectionsPerRoute() > 0) {
            pool.setMaxConnPerRoute(config.getMaxConnectionsPerRoute());
        }
        PoolingHttpClientConnectionManager manager = pool.build();
        String localBindIp = config.getLocalBindIp();
        this.client = HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(request.build())
                .setRoutePlanner(new DefaultRoutePlanner(null) {
                    @Override
                    protected InetAddress determineLocalAddress(HttpHost firstHop, HttpContext context)
                            throws HttpException {
                        try {
                            // Resolved for each route; null lets the system choose the local
                            // address, as happens for an empty or null localBindIp.
                            return StringUtils.isEmpty(localBindIp) ? null : InetAddress.getByName(localBindIp);
                        } catch (IOException e) {
                            // An IP that cannot be resolved fails the request, not the
                            // constructor.
                            throw new HttpException("Bad local bind IP " + localBindIp, e);
                        }
                    }
                }).build();
        // With a user name, the header is Basic plus the base64 of user:password; a null password
        // becomes empty, so user a with no password sends the encoding of a:.
        this.authorization = StringUtils.isEmpty(config.getUsername()) ? null : "Basic " + Base64.getEncoder()
                .encodeToString((config.getUsername() + ":" + StringUtils.defaultString(config.getPassword()))
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GETs the URI and reads the JSON body as the type; empty when there is no body.
     */
    public <T> Optional<T> getForObject(URI uri, Class<T> type) throws IOException {
        String body = execute(new HttpGet(uri));
        // A blank body and a JSON null both give an empty Optional.
        return StringUtils.isBlank(body) ? Optional.empty() : Optional.ofNullable(MAPPER.readValue(body, type));
    }

    /**
     * POSTs the body as JSON and reads the answer as a JSON list of the type; empty when there is
     * no answer.
     */
    public <T> Optional<List<T>> postForList(String url, Object body, Class<T> type) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        String answer = execute(post);
        // The collection type makes Jackson build elements of the given type instead of maps.
        return StringUtils.isBlank(answer) ? Optional.empty() : Optional.ofNullable(MAPPER.readValue(answer,
                MAPPER.getTypeFactory().constructCollectionType(List.class, type)));
    }

    private String execute(HttpUriRequestBase request) throws IOException {
        if (authorization != null) {
            // Set rather than added, so a repeated call on the same request keeps a single header.
            request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
        }
        // The response handler reads the whole body before the connection goes back to the pool.
        return client.execute(request, response -> {
            String body = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The body is read first so the error message carries it, e.g. HTTP 503 from the URI
            // followed by the server's text.
            if (response.getCode() < 200 || response.getCode() >= 300) {
                throw new IOException("HTTP " + response.getCode() + " from " + request.getRequestUri() + ": " + body);
            }
            return body;
        });
    }

    @Override
    public void close() throws IOException {
        // Closes the client together with its connection pool.
        client.close();
    }
}
