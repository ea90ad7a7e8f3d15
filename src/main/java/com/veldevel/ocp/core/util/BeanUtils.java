/*
 * Keeps the Spring context in a static field so static code can look up beans.
 */
package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives beans to code that is not a bean itself.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    /**
     * Set when Spring calls setApplicationContext; calling getBean before that throws
     * NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) {
        // Fails when no bean has that name or the bean is not of the type.
        return context.getBean(name, type);
    }
}
