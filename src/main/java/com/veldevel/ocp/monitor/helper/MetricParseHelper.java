/*
 * Reads monitor/self_metric.yaml into maps, one per scrape interval level, that link each original
 * metric name to its derived metrics and switch-control flag, and at class load keeps the set of
 * original metrics whose flag resolves to 0. getNameAndSubItemMap parses the file and falls back
 * to an empty map when parsing fails or the file has no config section.
 * initNotSwitchControlOriginalMetricsSet walks that result, and the static field holds its output
 * so later lookups do not read the file again.
 */
package com.veldevel.ocp.monitor.helper;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.util.ResourceUtils;
import com.veldevel.ocp.monitor.config.InnerMetricConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.yaml.snakeyaml.Yaml;

@Slf4j
public class MetricParseHelper {
    /**
     * Filled during class initialisation by parsing the YAML, so it reflects the file as it was
     * then; the path constant below is a compile-time constant, so it is usable here even though
     * it is declared later.
     */
    private static final Set<String> notSwitchControlOriginalMetricsSet = initNotSwitchControlOriginalMetricsSet();

    private static final String METRIC_CONFIG_PATH = "monitor/self_metric.yaml";

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InnerSelfMetricYamlConfig {
        private List<String> metrics;
        /**
         * Keyed by scrape interval level, then by original metric name, then by attribute name
         * such as derivedMetrics or switchControl.
         */
        private Map<String, Map<String, Map<String, Object>>> config;
        /**
         * Global section whose defaultSwitchControl entry fills in for metrics without their own
         * integer switchControl.
         */
        private Map<String, Object> total;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InnerSelfMetricSubItem {
        private List<String> derivedMetrics;
        private Integer switchControl;

        public InnerSelfMetricSubItem(List<String> derivedMetrics) {
            this.derivedMetrics = derivedMetrics;
        }

        /**
         * True only for a non-null item with at least one derived metric.
         */
        public static boolean isNotEmpty(InnerSelfMetricSubItem subItem) {
            return subItem != null && subItem.getDerivedMetrics() != null && CollectionUtils.isNotEmpty(
                subItem.getDerivedMetrics());
        }
    }

    public static Map<InnerMetricConfig, Map<String, InnerSelfMetricSubItem>> getNameAndSubItemMap() {
        // Read configuration information from the yaml file
        try {
            String metricContent = ResourceUtils.loadResource(METRIC_CONFIG_PATH);
            //Custom deserialization of the content of self_metric.yaml
            Yaml yaml = new Yaml();
            InnerSelfMetricYamlConfig yamlConfig = yaml.loadAs(metricContent, InnerSelfMetricYamlConfig.class);
            // A file without a config section yields an empty map rather than an error.
            if (yamlConfig == null || yamlConfig.getConfig() == null) {
                return Collections.emptyMap();
            }

            Map<String, Object> total = yamlConfig.getTotal();
            Object defaultSwitchControlObj = total.get("defaultSwitchControl");
            Integer defaultSwitchControl;
            // Only a YAML integer is accepted; a quoted value or any other type leaves the default
            // null.
            if (defaultSwitchControlObj instanceof Integer) {
                defaultSwitchControl = (Integer) defaultSwitchControlObj;
            } else {
                defaultSwitchControl = null;
            }

            Map<String, Map<String, Map<String, Object>>> config = yamlConfig.getConfig();

            Map<InnerMetricConfig, Map<String, InnerSelfMetricSubItem>> resultMap = new ConcurrentHashMap<>();
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : config.entrySet()) {
                String scrapIntervalLevel = entry.getKey();
                Map<String, Map<String, Object>> originalNameUnitToMap = entry.getValue();
                // Empty interval levels are skipped, so they get no key in the result.
                if (MapUtils.isEmpty(originalNameUnitToMap)) {
                    continue;
                }

                Map<String, InnerSelfMetricSubItem> metricSubItemMap =
                    new ConcurrentHashMap<>();
                originalNameUnitToMap.forEach((metricName, object) -> {
                    List<String> subMetrics = (ArrayList<String>) object.get("derivedMetrics"); // Secondary indicators
                    Object switchControlObj = object.get("switchControl");
                    Integer switchControl = null;
                    if (switchControlObj instanceof Integer) {
                        switchControl = (Integer) switchControlObj;
                    }
                    // A per-metric value wins over the default: with no metric switchControl and
                    // defaultSwitchControl 0 the result is 0, while a metric switchControl of 1
                    // with default 0 gives 1.
                    if (switchControl == null) {
                        switchControl = defaultSwitchControl;
                    }

                    // Metrics without derived metrics are dropped, so a level whose metrics all
                    // lack them still maps to an empty inner map.
                    if (CollectionUtils.isNotEmpty(subMetrics)) {
                        metricSubItemMap.put(metricName, new InnerSelfMetricSubItem(subMetrics, switchControl));
                    }
                });
                resultMap.put(new InnerMetricConfig(scrapIntervalLevel), metricSubItemMap);
            }
            return resultMap;
        } catch (Exception e) {
            // Exceptions while loading or parsing are logged and turned into an empty map, so
            // callers get no exception from here.
            log.error("Error parsing configuration file:{}.", METRIC_CONFIG_PATH, e);
            return Collections.emptyMap();
        }
    }

    public static Set<String> initNotSwitchControlOriginalMetricsSet() {
        Map<InnerMetricConfig, Map<String, InnerSelfMetricSubItem>> nameAndSubItemMap = getNameAndSubItemMap();
        Set<String> notSwitchControlOriginalMetricsSet = new HashSet<>();
        for (Map<String, InnerSelfMetricSubItem> metricMap : nameAndSubItemMap.values()) {
            for (Map.Entry<String, InnerSelfMetricSubItem> entry : metricMap.entrySet()) {
                String originalMetric = entry.getKey();
                InnerSelfMetricSubItem subItem = entry.getValue();
                // The flag is compared as text, so only an integer 0 qualifies; a null flag
                // becomes "null" and is left out. A metric listed under several levels is added
                // once because the result is a set.
                if (subItem != null && StringUtils.equals(String.valueOf(subItem.getSwitchControl()), "0")) {
                    notSwitchControlOriginalMetricsSet.add(originalMetric);
                }
            }
        }
        return notSwitchControlOriginalMetricsSet;
    }

    /**
     * Returns the set computed at class load; later changes to the YAML are not picked up.
     */
    public static Set<String> getNotSwitchControlOriginalMetricsSet() {
        return notSwitchControlOriginalMetricsSet;
    }

}
