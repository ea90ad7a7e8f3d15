package com.veldevel.ocp.monitor.model.properties;

import com.veldevel.ocp.monitor.constants.MetricServiceType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the SLS query service (ocp.monitor.query.sls.*): endpoint, project and metric store;
 * the user name and password are the access key and secret.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component
@ConfigurationProperties(prefix = "ocp.monitor.query.sls")
public class SLSMetricProperties extends MetricQueryProperties {

    /**
     * Bound from ocp.monitor.query.sls.sls-endpoint and the like through relaxed binding. Through
     * callSuper, equality also covers the inherited credentials and timeouts.
     */
    private String slsEndpoint;

    private String slsProjectName;

    private String slsMetricStoreName;

    @Override
    public String queryServiceType() {
        return MetricServiceType.SLS.getValue();
    }
}
