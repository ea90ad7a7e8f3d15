package com.veldevel.ocp.monitor.promethues;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The metrics this program publishes about itself, each with the scrape type ("second" or
 * "minute") it was published under.
 */
@Component
public class InnerMetricContainer {
    /**
     * Concurrent, so metrics can be added from several threads without locking.
     */
    private final ConcurrentHashMap<String, String> metric2scrapeType = new ConcurrentHashMap<>();

    /**
     * The latest scrape type given for a metric wins.
     */
    public void addMetric(String metric, String scrapeType) {
        metric2scrapeType.put(metric, scrapeType);
    }
}
