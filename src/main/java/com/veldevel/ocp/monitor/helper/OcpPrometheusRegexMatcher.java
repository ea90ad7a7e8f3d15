/*
 * Matches strings against RE2J regular expressions, keeping each compiled Pattern in a static,
 * thread-safe cache keyed by the pattern text. Each pattern is compiled only once.
 */
package com.veldevel.ocp.monitor.helper;

import com.google.re2j.Pattern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OcpPrometheusRegexMatcher {

    private static final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();

    /**
     * Pattern.matches needs the whole string to match, not just a substring.
     */
    public static boolean matchString(String str, String patternStr) {
        if (patternCache.containsKey(patternStr)) {
            return patternCache.get(patternStr).matches(str);
        }
        Pattern pattern = patternCache.computeIfAbsent(patternStr, t -> Pattern.compile(patternStr));
        return pattern.matches(str);
    }

}
