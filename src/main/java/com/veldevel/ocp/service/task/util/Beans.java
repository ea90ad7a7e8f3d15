package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.internal.connector.ExecutorPropertiesBuilder;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;

/**
 * Static access to beans for code that is not itself a bean or is called statically, through the
 * context that BeanUtils holds.
 */
public final class Beans {

    private Beans() {
    }

    public static ExecutorPropertiesBuilder executorPropertiesBuilder() {
        return BeanUtils.getBean(ExecutorPropertiesBuilder.class);
    }

    /**
     * The local store of second-level points.
     */
    public static IIntervalMetricDataStore secondStore() {
        return BeanUtils.getBean("secondMetricDataDao", IIntervalMetricDataStore.class);
    }

    /**
     * The local store of minute-level points.
     */
    public static IIntervalMetricDataStore minuteStore() {
        return BeanUtils.getBean("minuteMetricDataDao", IIntervalMetricDataStore.class);
    }
}
