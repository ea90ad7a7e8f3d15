package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.util.BeanUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

/**
 * Sends the custom collect config (key and whole content from the context) to the agent of one
 * host, whose id the context holds under HOST_IDS. The agent answers at the host's inner IP on the
 * port of the setting ocp.monitor.host-agent.port.
 */
@Slf4j
public class UpdateCustomMonitorCollectItemConfigTask implements Node {

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).build();

    @Override
    public void run(Context context) throws Exception {
        Long hostId = Long.valueOf(context.get(ContextKey.HOST_IDS.getValue()));
        HostEntity host = BeanUtils.getBean(HostRepository.class).findById(hostId)
                .orElseThrow(() -> new IllegalStateException("Host not found, id = " + hostId));
        String key = context.get(ContextKey.CUSTOM_COLLECT_CONFIG_ITEMS_KEY.getValue());
        int port = BeanUtils.getBean(Environment.class).getRequiredProperty("ocp.monitor.host-agent.port",
                Integer.class);
        URI uri = URI.create(String.format("http://%s:%d/api/v1/config?key=%s", host.getInnerIpAddress(), port,
                URLEncoder.encode(key, StandardCharsets.UTF_8)));
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(
                        context.get(ContextKey.CUSTOM_COLLECT_CONFIG_ITEMS_CONTENT_JSON.getValue())))
                .build();
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(String.format("Agent of host %d answered %d: %s", hostId,
                    response.statusCode(), response.body()));
        }
        log.info("Pushed config {} to the agent of host {}", key, hostId);
    }
}
