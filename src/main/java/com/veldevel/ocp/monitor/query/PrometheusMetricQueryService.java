/*
 * Points the shared range-query logic at a Prometheus server. It builds the query_range URL from
 * the configured address and port, reports its service type, and checks the configured properties.
 */
package com.veldevel.ocp.monitor.query;

import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.model.properties.PrometheusMetricProperties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class PrometheusMetricQueryService extends PrometheusFormattedMetricQueryService {

    private final String queryRangeUrl;
    private static final String URL = "/api/v1/query_range";
    private static final String PROMETHEUS_QUERY_RANGE_TEMPLACTE = "http://%s" + URL;
    private final PrometheusMetricProperties properties;

    public PrometheusMetricQueryService(PrometheusMetricProperties properties) {
        super(properties);
        this.properties = properties;
        String address = properties.getAddress();

        if (StringUtils.isNotBlank(address) && (address.startsWith("http") || address.startsWith("https"))) {
            queryRangeUrl = address + ":" + properties.getPort() + URL;
        } else {
            queryRangeUrl = String.format(PROMETHEUS_QUERY_RANGE_TEMPLACTE, address + ":" + properties.getPort());
        }
    }

    @Override
    public String queryServiceType() {
        return MetricServiceType.PROMETHEUS.getValue();
    }

    @Override
    String getQueryRangeUrl() {
        return queryRangeUrl;
    }

    @Override
    public boolean validateProperties() {
        Validate.isTrue(properties != null,
                "invalid metric query properties, need to be: PROMETHEUS");
        Validate.notEmpty(properties.getAddress(), "prometheus metric address is empty");
        Validate.notNull(properties.getPort(), "prometheus metric port is null");
        if (StringUtils.isEmpty(properties.getUserName())
                || StringUtils.isEmpty(properties.getPassword())) {
            log.warn("prometheus authentication wat not set.");
        }
        return true;
    }
}
