/*
 * Builds one plain JdbcTemplate over the DataSource, a named-parameter template that wraps it, and
 * two MetricDataDao beans that share both templates and the scan batch size but write to different
 * tables: one for second-level points and one for minute-level points. The Qualifiers pick these
 * templates by bean name, so any other templates in the context are not injected here.
 */
package com.veldevel.ocp.monitor.config;

import com.veldevel.ocp.monitor.storage.MetricDataDao;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The monitor's JDBC access over the one metadb DataSource, and the local metric stores.
 */
@Configuration
public class MonitorDataSourceConfig {

    @Bean
    public JdbcTemplate monitorJdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate monitorNamedJdbcTemplate(
            @Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        // Wraps the same JdbcTemplate, so named-parameter queries run on the same DataSource and
        // settings.
        return new NamedParameterJdbcTemplate(monitorJdbcTemplate);
    }

    /**
     * Because the scan-batch-size placeholder has no default, startup fails when the property is
     * unset.
     */
    @Bean
    public MetricDataDao secondMetricDataDao(@Qualifier("monitorJdbcTemplate") JdbcTemplate jdbcTemplate,
            @Qualifier("monitorNamedJdbcTemplate") NamedParameterJdbcTemplate namedJdbcTemplate,
            @Value("${ocp.monitor.metric-data.scan-batch-size}") int scanBatchSize) {
        return new MetricDataDao("metric_data_second", jdbcTemplate, namedJdbcTemplate, scanBatchSize);
    }

    @Bean
    public MetricDataDao minuteMetricDataDao(@Qualifier("monitorJdbcTemplate") JdbcTemplate jdbcTemplate,
            @Qualifier("monitorNamedJdbcTemplate") NamedParameterJdbcTemplate namedJdbcTemplate,
            @Value("${ocp.monitor.metric-data.scan-batch-size}") int scanBatchSize) {
        // This bean differs from the second-level store only in its table name.
        return new MetricDataDao("metric_data_minute", jdbcTemplate, namedJdbcTemplate, scanBatchSize);
    }
}
