package com.veldevel.ocp.monitor.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The threads that run the parts of a realtime overview side by side.
 */
@Configuration
public class RealtimeMetricConfig {

    @Bean
    public ThreadPoolTaskExecutor realtimeMetricExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Core and max are equal, giving a fixed eight threads; with the default unbounded queue,
        // extra tasks wait instead of adding threads.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(8);
        executor.setThreadNamePrefix("realtime-metric-");
        return executor;
    }
}
