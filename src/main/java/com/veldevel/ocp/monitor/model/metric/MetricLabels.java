package com.veldevel.ocp.monitor.model.metric;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The labels of a metric, one value per name; equal when they hold the same pairs.
 */
@EqualsAndHashCode
@ToString
public class MetricLabels {

    /**
     * A TreeMap keeps the names sorted; a null name throws, a null value is kept.
     */
    private final Map<String, String> labels = new TreeMap<>();

    /**
     * Sets the label, replacing an earlier value of the same name.
     */
    public MetricLabels addLabel(String name, String value) {
        labels.put(name, value);
        return this;
    }

    /**
     * The pairs ordered by label name.
     */
    public List<LabelPair> getSortedLabelPairs() {
        // Sorted because the TreeMap iterates by name: adding b=1 then a=2 gives a=2, b=1. Each
        // call builds a new list.
        return labels.entrySet().stream()
                .map(e -> new LabelPair(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    @Data
    @AllArgsConstructor
    public static class LabelPair {
        private String name;
        private String value;
    }
}
