package com.veldevel.ocp.core.property;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Running values of settings: kept in the metadb table `config_property` and in a property source
 * of the Environment that comes before every other, loaded from the table at start. A null value
 * leaves the setting to the other sources.
 */
@Service
public class PropertyService {

    private static final String SOURCE_NAME = "ocpRunningProperties";

    private final Map<String, Object> runningValues = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private RefreshScope refreshScope;

    @PostConstruct
    public void load() {
        monitorJdbcTemplate.query("SELECT `key`, `value` FROM `config_property`", rs -> {
            if (rs.getString("value") != null) {
                runningValues.put(rs.getString("key"), rs.getString("value"));
            }
        });
        environment.getPropertySources().addFirst(new MapPropertySource(SOURCE_NAME, runningValues));
        // configuration properties bound before this point take the stored values too
        if (!runningValues.isEmpty()) {
            applicationContext.publishEvent(new EnvironmentChangeEvent(applicationContext, runningValues.keySet()));
        }
    }

    public String getProperty(String key) {
        return environment.getProperty(key);
    }

    /**
     * Stores the value and makes it the running one, without refreshing beans.
     */
    public void innerUpdateRunningPropertyForce(String key, String value) {
        monitorJdbcTemplate.update("INSERT INTO `config_property` (`key`, `value`) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE `value` = ?", key, value, value);
        if (value == null) {
            runningValues.remove(key);
        } else {
            runningValues.put(key, value);
        }
    }

    /**
     * Stores the value, makes it the running one, rebinds configuration properties and refreshes
     * the @RefreshScope beans.
     */
    public void innerUpdateAndRefreshRunningProperty(String key, String value) {
        innerUpdateRunningPropertyForce(key, value);
        applicationContext.publishEvent(new EnvironmentChangeEvent(applicationContext, Set.of(key)));
        refreshScope.refreshAll();
    }
}
