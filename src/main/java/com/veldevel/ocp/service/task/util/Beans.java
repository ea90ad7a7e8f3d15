package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.executor.internal.connector.ExecutorPropertiesBuilder;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to beans for code that is not itself a bean or is called statically.
 */
@Component
public class Beans implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ExecutorPropertiesBuilder executorPropertiesBuilder() {
        return context.getBean(ExecutorPropertiesBuilder.class);
    }

    /**
     * The local store of second-level points.
     */
    public static IIntervalMetricDataStore secondStore() {
        return context.getBean("secondMetricDataDao", IIntervalMetricDataStore.class);
    }

    /**
     * The local store of minute-level points.
     */
    public static IIntervalMetricDataStore minuteStore() {
        return context.getBean("minuteMetricDataDao", IIntervalMetricDataStore.class);
    }
}
