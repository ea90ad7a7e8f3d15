package com.veldevel.ocp.monitor.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartAndRefreshTest {

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private SeriesIdCleanProperties seriesIdCleanProperties;
    @Autowired
    private ContextRefresher contextRefresher;
    @Autowired
    private ConfigurableEnvironment environment;

    @Test
    void answersHealthOnItsPort() {
        assertThat(restTemplate.getForObject("/actuator/health", String.class)).contains("\"UP\"");
    }

    @Test
    void seriesIdCleanPropertiesSeeAChangedValueAfterRefresh() {
        assertThat(seriesIdCleanProperties.isDeletablePaused()).isFalse();
        environment.getPropertySources().addFirst(new MapPropertySource("changed",
                Map.of(SeriesIdCleanProperties.DELETABLE_CLEAN_PAUSED_KEY, "true")));
        try {
            assertThat(seriesIdCleanProperties.isDeletablePaused()).isFalse();
            contextRefresher.refresh();
            assertThat(seriesIdCleanProperties.isDeletablePaused()).isTrue();
            assertThat(seriesIdCleanProperties.isDeprecatedPaused()).isFalse();
        } finally {
            environment.getPropertySources().remove("changed");
            contextRefresher.refresh();
        }
    }
}
