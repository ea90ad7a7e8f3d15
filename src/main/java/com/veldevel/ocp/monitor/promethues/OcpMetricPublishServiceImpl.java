/*
 * Publishes metric lines to a Micrometer registry as gauges that report cached values when
 * scraped. Both public entry points add a label to each line, pick a freshness window, and then,
 * per line, either create a cache entry and register a gauge bound to it (first sighting of that
 * Metric) or just overwrite the cached timestamp and value. At scrape time the gauge reads its
 * cache entry: a fresh value is returned, an older one becomes NaN, and one older than two hours
 * also removes the gauge and its cache entry. The cache map is shared by publishing calls and
 * scrape callbacks.
 */
package com.veldevel.ocp.monitor.promethues;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OcpMetricPublishServiceImpl implements OcpMetricPublishService {

    /**
     * Keyed by Metric equality, labels included; an entry is added when its gauge is registered
     * and removed only in unregister.
     */
    private final Map<Metric, LineMetricDataCache> metricLineCache = new ConcurrentHashMap<>();

    /**
     * 2 hours, 7200 seconds.
     */
    private static final Integer UNREGISTER_WAIT_TIME_SECONDS = 60 * 60 * 2;

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private InnerMetricContainer metricContainer;

    @Override
    public int publishSecond(List<MetricLine> lines) {
        return publish(lines, "second");
    }

    @Override
    public int publishMinute(List<MetricLine> lines) {
        return publish(lines, "minute");
    }

    private int publish(List<MetricLine> lines, String scrapeType) {
        // Runs before grouping and cache lookup, so both the cache key and the gauge tags carry
        // the added label; the callers' label objects are changed in place.
        injectSelfMonitorCollectLabel(lines);
        int successCnt = 0;
        try {
            // A line with a null Metric makes groupingBy throw, so the catch below returns 0
            // before any line is registered.
            Map<Metric, List<MetricLine>> groupByMetric = lines.stream().collect(Collectors.groupingBy(MetricLine::getMetric));
            ScrapeInterval scrapeInterval = getScrapeIntervalByType(scrapeType);
            for (Map.Entry<Metric, List<MetricLine>> entry : groupByMetric.entrySet()) {
                List<MetricLine> metricLines = entry.getValue();
                for (MetricLine line : metricLines) {
                    registerAndUpdateCache(line, scrapeInterval);
                    // Counts lines handled before the first failure; with five lines where the
                    // third fails to register, the result is 2.
                    successCnt++;
                }
            }
            return successCnt;
        } catch (Exception e) {
            // Failures are logged and turned into a partial count instead of being thrown to the
            // caller.
            log.error("Publish metric lines to prometheus endpoint failed. lines = " + lines + ", total count = " + lines.size() + ", success count = " + successCnt, e);
            return successCnt;
        }
    }

    private void injectSelfMonitorCollectLabel(List<MetricLine> lines) {
        lines.forEach(line -> {
            Metric metric = line.getMetric();
            if (metric != null && metric.getLabels() != null) {
                metric.getLabels().addLabel("ocp_self__", "0");
            }
        });
    }

    private ScrapeInterval getScrapeIntervalByType(String scrapeType) {
        // Only the "second" type reads a configured window; "minute" and any other string use 60
        // seconds.
        int scrapeInterval = 60;
        if ("second".equals(scrapeType)) {
            scrapeInterval = propertyManager.getMetricCollectSecondInterval();
        }
        return new ScrapeInterval(scrapeType, scrapeInterval);
    }

    private void registerAndUpdateCache(MetricLine line, ScrapeInterval scrapeInterval) {
        Metric metric = line.getMetric();
        // Registration happens inside the mapping function, so each distinct Metric is registered
        // once; if register throws, no entry is stored and the next publish of that metric
        // retries.
        LineMetricDataCache lineMetricDataCache = metricLineCache.computeIfAbsent(metric, (k) -> {
            LineMetricDataCache newCache = new LineMetricDataCache(metric, line.getTimestamp(), line.getValue());
            register(line, newCache, scrapeInterval);
            return newCache;
        });
        // Also runs for a just-created entry, rewriting the same timestamp and value.
        lineMetricDataCache.update(line);
    }

    private void register(MetricLine line, LineMetricDataCache cache, ScrapeInterval scrapeInterval) {
        Metric metric = line.getMetric();
        try {
            // The gauge keeps the cache entry as its state object and samples it only when
            // scraped; the scrape window chosen at first registration stays with the gauge for its
            // lifetime.
            Gauge.builder(metric.getName(), cache, c -> getScrapeValue(scrapeInterval, c)).tags(generateTags(metric)).register(meterRegistry);
            metricContainer.addMetric(metric.getName(), scrapeInterval.getType());
            log.info("Register meter successfully, metric = {}", line);
        } catch (Exception e) {
            log.error("Register meter failed, line = " + line, e);
            // Propagates out of computeIfAbsent and stops the publish loop.
            throw new UnexpectedException(ErrorCodes.METER_REGISTER_ERROR, e);
        }
    }

    // Stale values are reported as NaN; a meter not updated for too long is unregistered.
    private double getScrapeValue(ScrapeInterval scrapeInterval, LineMetricDataCache cache) {
        // Cached timestamps are compared as epoch seconds: with a 60-second window and a line at
        // 1000, a scrape at 1050 returns the value, one at 1100 returns NaN, and one after 8200
        // also unregisters.
        Long currentTimeSec = System.currentTimeMillis() / 1000;
        double value = Double.NaN;
        if (currentTimeSec - cache.getTimestamp() <= scrapeInterval.getValue()) {
            value = cache.getValue();
        } else if (currentTimeSec - cache.getTimestamp() > UNREGISTER_WAIT_TIME_SECONDS) {
            log.info("Unregister ocp-server metrics: {}, cached timestamp: {}", cache.getMetric().getName(), cache.getTimestamp());
            unregister(cache.getMetric());
        }
        return value;
    }

    private void unregister(Metric metric) {
        try {
            // Looks the gauge up by name plus the same sorted tags used at registration.
            meterRegistry.remove(meterRegistry.get(metric.getName()).tags(generateTags(metric)).gauge());
        } catch (Exception e) {
            // This one metric name is logged without the stack trace; others log the metric and
            // the exception.
            if ("ob_backup_storage_capacity_bytes".equals(metric.getName())) {
                log.error("Unregister ob_backup_storage_capacity_bytes failed !!!");
            } else {
                log.error("Unregister meter failed, metric = " + metric, e);
            }
            throw new UnexpectedException(ErrorCodes.METER_UNREGISTER_ERROR, e);
        } finally {
            // Runs whether or not removal succeeded, so the next publish of this metric goes
            // through register again.
            log.info("Remove expired cache, metric = {}", metric.getName());
            metricLineCache.remove(metric);
        }
    }

    private List<Tag> generateTags(Metric metric) {
        MetricLabels labels = metric.getLabels();
        // Sorting the label pairs gives the same tag order at register and unregister.
        return labels.getSortedLabelPairs().stream()
            .map(labelPair -> Tag.of(labelPair.getName(), labelPair.getValue()))
            .collect(Collectors.toList());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class LineMetricDataCache {
        private Metric metric;
        private Long timestamp;
        private Double value;

        public void update(MetricLine line) {
            // A line whose Metric differs from the cached one leaves the old timestamp and value
            // in place.
            if (line.getMetric() != null && metric.equals(line.getMetric())) {
                this.timestamp = line.getTimestamp();
                this.value = line.getValue();
            } else {
                log.warn("Cannot update metric line data cache, metric is not the same, metric = {}, to update metric = {}", metric, line.getMetric());
            }
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class ScrapeInterval {
        private String type;
        private Integer value;
    }

}
