/*
 * Points the shared range-query logic at an SLS metric store exposed through a
 * Prometheus-compatible path. It builds the URL from the SLS project, endpoint and store, and
 * requires every one of these settings.
 */
package com.veldevel.ocp.monitor.query;

import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.model.properties.SLSMetricProperties;

import org.apache.commons.lang3.Validate;

/**
 * SLS MetricService service
 *
 */
public class SLSMetricQueryService extends PrometheusFormattedMetricQueryService {

    private final String queryRangeUrl;
    private static final String SLS_QUERY_RANGE_TEMPLACTE =
            "https://%s.%s/prometheus/%s/%s/api/v1/query_range";
    private SLSMetricProperties properties;

    public SLSMetricQueryService(SLSMetricProperties properties) {
        super(properties);
        this.properties = properties;
        this.queryRangeUrl = String.format(SLS_QUERY_RANGE_TEMPLACTE, properties.getSlsProjectName(),
                properties.getSlsEndpoint(), properties.getSlsProjectName(), properties.getSlsMetricStoreName());
    }

    @Override
    public String queryServiceType() {
        return MetricServiceType.SLS.getValue();
    }

    @Override
    String getQueryRangeUrl() {
        return queryRangeUrl;
    }

    @Override
    public boolean validateProperties() {
        Validate.isTrue(properties != null, "invalid metric query properties, need to be: SLS");
        Validate.notEmpty(properties.getSlsEndpoint(), "sls endpoint is empty");
        Validate.notEmpty(properties.getSlsProjectName(), "sls project name is empty");
        Validate.notEmpty(properties.getSlsMetricStoreName(), "sls metric store is empty");
        Validate.notEmpty(properties.getUserName(), "sls access-key is empty");
        Validate.notEmpty(properties.getPassword(), "sls access-secret is empty");
        return true;
    }
}
