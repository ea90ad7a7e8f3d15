package com.veldevel.ocp.monitor.model.properties;

import com.veldevel.ocp.monitor.constants.MetricServiceType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the Prometheus query service (ocp.monitor.query.prometheus.*): address, port, and
 * authentication.username and authentication.password, which are the user name and password.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component
@ConfigurationProperties(prefix = "ocp.monitor.query.prometheus")
public class PrometheusMetricProperties extends MetricQueryProperties {

    private String address;

    private Integer port;

    /**
     * Excluded because Authentication has no equals of its own and only views userName and
     * password, which callSuper already compares.
     */
    @EqualsAndHashCode.Exclude
    private final Authentication authentication = new Authentication();

    @Override
    public String queryServiceType() {
        return MetricServiceType.PROMETHEUS.getValue();
    }

    /**
     * A view of the user name and password under the names the settings use.
     */
    public class Authentication {

        public String getUsername() {
            return getUserName();
        }

        public void setUsername(String username) {
            setUserName(username);
        }

        public String getPassword() {
            // Qualified, since a plain getPassword() here would call this method itself.
            return PrometheusMetricProperties.this.getPassword();
        }

        public void setPassword(String password) {
            // Qualified for the same reason as getPassword.
            PrometheusMetricProperties.this.setPassword(password);
        }
    }
}
