/*
 * Sends authenticated HTTP GET requests to metric exporters on monitored hosts and returns the
 * pending response future. refresh loads every host and its agent credential into a per-host cache
 * of connection properties. get then looks up the host, picks basic or digest auth, and builds the
 * request on a shared async client. Clients are pooled by a timeout tier, chosen from the scrape
 * interval, and by SOCKS5 proxy. get returns null until refresh has run once, and cleanCache or
 * destroy closes every client and empties the host cache.
 */
package com.veldevel.ocp.monitor.helper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.veldevel.ocp.common.auth.http.BasicAuthConfig;
import com.veldevel.ocp.common.auth.http.DigestAuthConfig;
import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.common.concurrency.NamedThreadFactory;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Socks5Proxy;
import com.veldevel.ocp.executor.internal.util.DigestSignature;
import com.veldevel.ocp.monitor.config.AsyncHttpConfig;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.util.Beans;

import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.resolver.InetNameResolver;
import io.netty.util.NetUtil;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import jakarta.annotation.PreDestroy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExporterRequestHelper {
    private static final String FAKE_IP = "0.0.0.0";
    private static final String TRACE_ID_HEADER = "X-OCP-Trace-ID";
    /**
     * One stateless resolver instance is shared by all requests; its behaviour is described on the
     * nested class.
     */
    private static final InetNameResolver DNS_RESOLVER = new CustomNameResolver();

    /**
     * Timeout tiers in milliseconds, picked by getContext from the scrape interval; only the
     * second and minute tiers can be changed through configuration.
     */
    private final HttpContext SECOND_CONTEXT;
    private final HttpContext MINUTE_CONTEXT;
    private final HttpContext HOUR_CONTEXT;
    /**
     * Keyed by the timeouts and proxy of a request, so requests whose configs compare equal share
     * one client and its connection pool.
     */
    private final Cache<AsyncHttpConfig, AsyncHttpClient> clientCache;

    /**
     * Host id to the connection properties built from that host's agent credential; it is read on
     * every request and written by refresh, putProperty and invalidation.
     */
    private Map<Long, ConnectProperties> propertyCache;
    /**
     * Set by the first refresh, successful or not; until then get returns null instead of failing
     * on an empty cache.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    /**
     * The inline default map means an unset property yields an empty map, so every key falls back
     * to its default. For example, setting only second_read_timeout=1500 gives a second tier of
     * 1000 ms connect, 1500 ms read and 2000 ms request.
     */
    public ExporterRequestHelper(
            @Value("#{${ocp.monitor.collect.request.timeout:{:}}}") Map<String, Integer> timeoutConfig) {
        SECOND_CONTEXT = new HttpContext(
                timeoutConfig.getOrDefault("second_connect_timeout", 1000),
                timeoutConfig.getOrDefault("second_read_timeout", 1000),
                timeoutConfig.getOrDefault("second_request_timeout", 2000));
        MINUTE_CONTEXT = new HttpContext(
                timeoutConfig.getOrDefault("minute_connect_timeout", 10000),
                timeoutConfig.getOrDefault("minute_read_timeout", 30000),
                timeoutConfig.getOrDefault("minute_request_timeout", 40000));
        HOUR_CONTEXT = new HttpContext(10000, 30000, 40000);
        // One client is kept per distinct timeout and proxy combination, with no size bound, so no
        // client is closed while requests are in flight on it. The removal listener closes a client
        // when it is invalidated.
        clientCache = Caffeine.newBuilder()
                .removalListener((AsyncHttpConfig key, AsyncHttpClient value, RemovalCause cause) -> {
                    if (value == null) {
                        return;
                    }
                    try {
                        log.info("Close async http client, key={}, cause={}", key, cause);
                        value.close();
                    } catch (Exception e) {
                        log.warn("Close async http client failed, msg={}, e=", e.getMessage(), e);
                    }
                })
                .build();
        propertyCache = new ConcurrentHashMap<>(256);
    }

    /**
     * Adds or replaces a single host entry without a full refresh.
     */
    void putProperty(long key, ConnectProperties connectProperties) {
        propertyCache.put(key, connectProperties);
    }

    /**
     * Replaces the whole map; all later reads and writes use the given map as is.
     */
    void setPropertyCache(Map<Long, ConnectProperties> propertyCache) {
        this.propertyCache = propertyCache;
    }

    /**
     * initialized is set in finally, so even a failed refresh lets get run; any host it did not
     * load then makes get throw.
     */
    public void refresh() {
        try {
            doRefresh();
        } catch (Exception e) {
            log.warn("Refresh exporter helper failed, msg={}", e.getMessage(), e);
        } finally {
            initialized.set(true);
        }
    }

    /**
     * Only adds or overwrites entries and never removes them, so a host that has disappeared keeps
     * its entry until it is invalidated or cleanCache runs. An empty host list returns before
     * anything is changed.
     */
    private void doRefresh() {
        log.info("Refresh exporter helper");
        List<HostOverviewEntity> allHost = hostOverviewRepository.findAll();
        if (allHost.isEmpty()) {
            return;
        }
        // Duplicate host ids keep the first entity seen.
        Map<Long, HostOverviewEntity> allHostMap = allHost.stream()
                .collect(Collectors.toMap(HostOverviewEntity::getId, h -> h, (h1, h2) -> h1));
        List<Credential> credentials =
                credentialService.listCredentials(AccessTargetType.AGENT, new ArrayList<>(allHostMap.keySet()));
        for (Credential credential : credentials) {
            AgentSecret agentSecret = credential.getAgentSecret();
            // Credentials without an agent secret, or for a host that is not in the list, are
            // skipped, so those hosts get no entry.
            if (agentSecret == null || !allHostMap.containsKey(agentSecret.getHostId())) {
                continue;
            }
            HostOverviewEntity host = allHostMap.get(agentSecret.getHostId());
            ConnectProperties connectProperties = Beans.executorPropertiesBuilder()
                    .buildMonitorExecutorProperties(host.getId(), host.getVpc().getName(),
                            host.getInnerIpAddress(), agentSecret);
            propertyCache.put(host.getId(), connectProperties);
        }
        log.info("Refresh exporter helper finished, credentialSize={}, cachedSize={}",
                credentials.size(), propertyCache.size());
    }

    /**
     * Returns null before the first refresh and throws for a host with no cached properties, so
     * callers must handle both. The timing covers building and submitting the request only, not
     * waiting for the response; anything over 100 ms is logged.
     */
    public ListenableFuture<Response> get(OcpExporterAddr exporterAddr) {
        if (! initialized.get()) {
            return null;
        }
        if (! propertyCache.containsKey(exporterAddr.getHostId())) {
            throw new RuntimeException("Agent cache does not contain host id, hostId=" + exporterAddr.getHostId());
        }
        long start = System.currentTimeMillis();
        ListenableFuture<Response> whenResponse = buildRequest(exporterAddr).execute();
        long end = System.currentTimeMillis();
        if(end-start > 100) {
            log.info("Get http client too slow, exporterAddr={}, start={}, elapsed={}",
                    exporterAddr, start, end-start);
        }
        return whenResponse;
    }

    /**
     * Any auth type other than BASIC, not only digest, goes down the digest path.
     */
    private BoundRequestBuilder buildRequest(OcpExporterAddr exporterAddr) {
        ConnectProperties properties = propertyCache.get(exporterAddr.getHostId());
        BoundRequestBuilder requestBuilder;
        if (properties.getAuthentication().getHttpAuth().getAuthType().equals(HttpAuthType.BASIC)) {
            requestBuilder = buildBasicRequest(properties, exporterAddr);
        } else {
            requestBuilder = buildDigestRequest(properties, exporterAddr);
        }
        return requestBuilder;
    }

    /**
     * The header is Base64 of "username:password" in UTF-8; for username "a" and password "b" the
     * value is "Basic YTpi".
     */
    private BoundRequestBuilder buildBasicRequest(ConnectProperties properties, OcpExporterAddr exporterAddr) {
        AsyncHttpClient httpClient = getOrCreateHttpClient(exporterAddr, properties);
        BasicAuthConfig basicAuth = properties.getAuthentication().getHttpAuth().getBasicAuthConfig();
        String authVal = Base64.getEncoder().encodeToString(
                (basicAuth.getUsername() + ":" + basicAuth.getPassword()).getBytes(StandardCharsets.UTF_8));
        String monitorUrl = getMonitorUrl(properties.getHostAddress(), exporterAddr.getPort(), exporterAddr.getPath());
        return httpClient
                .prepareGet(monitorUrl)
                .addHeader(HttpHeaders.AUTHORIZATION, "Basic " + authVal)
                .addHeader(TRACE_ID_HEADER, TraceUtils.getTraceId())
                .setNameResolver(DNS_RESOLVER);
    }

    /**
     * The signature covers the GET method, the exporter path rather than the full URL, an empty
     * content type, the trace id and the date. The same date string is also sent in the Date
     * header, so the receiver can rebuild the signed text.
     */
    private BoundRequestBuilder buildDigestRequest(ConnectProperties properties, OcpExporterAddr exporterAddr) {
        AsyncHttpClient httpClient = getOrCreateHttpClient(exporterAddr, properties);
        DigestAuthConfig digestAuth = properties.getAuthentication().getHttpAuth().getDigestAuthConfig();
        String date = TimeUtils.getCurrentDate("yyyy/MM/dd HH:mm:ss");
        String traceId = TraceUtils.getTraceId();
        String monitorUrl = getMonitorUrl(properties.getHostAddress(), exporterAddr.getPort(), exporterAddr.getPath());
        DigestSignature digestSignature = DigestSignature.builder()
                .method("GET")
                .url(exporterAddr.getPath())
                .contentType("")
                .traceId(traceId)
                .authConfig(digestAuth)
                .date(date)
                .build();
        String authVal = digestSignature.getAuthorizationHeader();
        return httpClient
                .prepareGet(monitorUrl)
                .addHeader(HttpHeaders.AUTHORIZATION, authVal)
                .addHeader(TRACE_ID_HEADER, TraceUtils.getTraceId())
                .addHeader(HttpHeaders.DATE, date)
                .setNameResolver(DNS_RESOLVER);
    }

    private String getMonitorUrl(String hostAddress, Integer monitorPort, String path) {
        String address = (IPUtils.isIPV6(hostAddress) ? "[" + hostAddress + "]" : hostAddress);
        return "http://" + address + ":" + monitorPort + path;
    }

    /**
     * The client's timeouts come from the scrape interval's tier and its proxy from the host's
     * connection properties. The cache's get creates a client at most once per key and returns the
     * existing one after that.
     */
    private AsyncHttpClient getOrCreateHttpClient(OcpExporterAddr addr, ConnectProperties connectProperties) {
        HttpContext context = getContext(addr.getScrapeInterval());
        AsyncHttpConfig config = AsyncHttpConfig.builder()
                .requestTimeout(context.getRequestTimeout())
                .connectTimeout(context.getConnectTimeout())
                .readTimeout(context.getReadTimeout())
                .socks5Proxy(connectProperties.getProxy())
                .build();
        return clientCache.get(config, this::newHttpClient);
    }

    /**
     * After removal, get throws for this host until a refresh or putProperty adds it back.
     */
    public void invalidConnectPropertiesCache(Long hostId) {
        propertyCache.remove(hostId);
    }

    /**
     * No cookie store and no retries are set, and the I/O threads get a recognisable name. With a
     * proxy, the SOCKS5 handler is placed first in each new channel's pipeline, so the connection
     * goes through the proxy before any HTTP handling; the proxy address is built again for every
     * channel.
     */
    private AsyncHttpClient newHttpClient(AsyncHttpConfig config) {
        DefaultAsyncHttpClientConfig.Builder configBuilder = Dsl.config()
                .setCookieStore(null)
                .setConnectTimeout(Duration.ofMillis(config.getConnectTimeout()))
                .setReadTimeout(Duration.ofMillis(config.getReadTimeout()))
                .setRequestTimeout(Duration.ofMillis(config.getRequestTimeout()))
                .setThreadFactory(new NamedThreadFactory("async-http-executor"))
                .setMaxRequestRetry(0);
        Socks5Proxy proxy;
        if ((proxy = config.getSocks5Proxy()) != null) {
            configBuilder.setHttpAdditionalChannelInitializer(channel -> {
                InetSocketAddress proxyAddress = new InetSocketAddress(
                        proxy.getHostAddress(), proxy.getSocksPort());
                channel.pipeline().addFirst("socks5Proxy", new Socks5ProxyHandler(proxyAddress));
            });
        }
        return Dsl.asyncHttpClient(configBuilder.build());
    }

    /**
     * Intervals from 1 to 59 use the second tier, 60 to 3599 the minute tier, and 3600 and up the
     * hour tier; zero or a negative value throws. For example, 30 picks the second tier and, by
     * default, a 2000 ms request timeout.
     */
    private HttpContext getContext(int scrapeInterval) {
        if (1 <= scrapeInterval && 60 > scrapeInterval) {
            return SECOND_CONTEXT;
        }
        if (60 <= scrapeInterval && 3600 > scrapeInterval) {
            return MINUTE_CONTEXT;
        }
        if (3600 <= scrapeInterval) {
            return HOUR_CONTEXT;
        }
        throw new RuntimeException("Invalid scrape interval.");
    }

    /**
     * invalidateAll fires the removal listener, which closes every client; clearing the host map
     * then makes get throw for every host until the next refresh.
     */
    public void cleanCache() {
        clientCache.invalidateAll();
        propertyCache.clear();
    }

    // Do not request dns, build directly
    private static class CustomNameResolver extends InetNameResolver {

        /**
         * With the immediate executor, each promise is completed on the calling thread with no
         * handoff.
         */
        public CustomNameResolver() {
            super(ImmediateEventExecutor.INSTANCE);
        }

        @Override
        protected void doResolve(String inetHost, Promise<InetAddress> promise) {
            // Brackets are stripped because IPv6 hosts reach the resolver as they appear in the
            // URL.
            inetHost = inetHost.replace("[", "").replace("]", "");
            try {
                // An IP literal becomes an InetAddress without a DNS query. Any other name is
                // never looked up; it gets an address that carries the name with all-zero bytes,
                // and the lookup still succeeds.
                if (NetUtil.isValidIpV4Address(inetHost) || IPUtils.isIPV6(inetHost)) {
                    promise.setSuccess(InetAddress.getByName(inetHost));
                } else {
                    // set fake ip
                    promise.setSuccess(InetAddress.getByAddress(inetHost, new byte[] {0, 0, 0, 0}));
                }
            } catch (UnknownHostException e) {
                promise.setFailure(e);
            }
        }

        /**
         * Mirrors doResolve, wrapping the one address in a single-element list.
         */
        @Override
        protected void doResolveAll(String inetHost, Promise<List<InetAddress>> promise) {
            inetHost = inetHost.replace("[", "").replace("]", "");
            try {
                if (NetUtil.isValidIpV4Address(inetHost) || IPUtils.isIPV6(inetHost)) {
                    promise.setSuccess(Collections.singletonList(InetAddress.getByName(inetHost)));
                } else {
                    promise.setSuccess(Collections.singletonList(
                            InetAddress.getByAddress(inetHost, new byte[] {0, 0, 0, 0})));
                }
            } catch (UnknownHostException e) {
                promise.setFailure(e);
            }
        }
    }

    /**
     * Holds the three timeouts in milliseconds; they are turned into Durations in newHttpClient.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    private static class HttpContext {
        private int connectTimeout;
        private int readTimeout;
        private int requestTimeout;
    }

    /**
     * Runs at container shutdown, so the pooled clients and their threads are closed.
     */
    @PreDestroy
    public void destroy() {
        log.info("Destroy ExporterRequestHelper");
        cleanCache();
    }
}
