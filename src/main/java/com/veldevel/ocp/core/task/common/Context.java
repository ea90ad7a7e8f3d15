package com.veldevel.ocp.core.task.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values a task's nodes read: plain values and lists, each by name.
 */
public class Context {

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, List<String>> lists = new HashMap<>();

    public void put(ContextKey key, String value) {
        values.put(key.getValue(), value);
    }

    public void putList(String key, List<String> list) {
        lists.put(key, new ArrayList<>(list));
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * Empty when nothing is under the key.
     */
    public List<String> getList(String key) {
        return lists.getOrDefault(key, List.of());
    }

    /**
     * A copy that also holds the value as the plain value under the key: what a node run once per
     * element of the list under that key reads.
     */
    public Context withValue(String key, String value) {
        Context copy = new Context();
        copy.values.putAll(values);
        copy.lists.putAll(lists);
        copy.values.put(key, value);
        return copy;
    }
}
