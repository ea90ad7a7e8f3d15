package com.veldevel.ocp.core.property;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Typed values of the program's settings, read from the Spring Environment on every call, so a
 * changed value is seen at once. Defaults are in application.yml.
 */
@Component
public class PropertyManager {

    private static final String METRIC_COLLECT_SECOND_INTERVAL = "ocp.monitor.collect.second-interval";

    @Autowired
    private Environment environment;

    /**
     * Seconds between two second-level collections.
     */
    public int getMetricCollectSecondInterval() {
        return environment.getRequiredProperty(METRIC_COLLECT_SECOND_INTERVAL, Integer.class);
    }
}
