package com.veldevel.ocp.monitor.model.properties;

import com.veldevel.ocp.monitor.constants.MetricServiceType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the local query service (ocp.monitor.query.local.*): whether queries are routed to
 * the node collecting their resource, and whether nodes call each other over https.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component
@ConfigurationProperties(prefix = "ocp.monitor.query.local")
public class LocalMetricProperties extends MetricQueryProperties {

    /**
     * Both booleans are false when their setting is absent: no routing, and plain http between
     * nodes.
     */
    private boolean routerEnabled;

    private boolean sslEnabled;

    @Override
    public String queryServiceType() {
        // Returns the LOCAL value, which marks these settings as the local service's.
        return MetricServiceType.LOCAL.getValue();
    }
}
