package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The kind of resource a metric class is shown for. OBPROXY is asked for by callers, while classes
 * of proxies are stored as ODP.
 */
public enum MetricScope {
    CLUSTER("OB"),
    /**
     * TENANT shares the app OB with CLUSTER, so the app alone cannot tell the two apart.
     */
    TENANT("OB"),
    HOST("HOST"),
    /**
     * ODP and OBPROXY map to the same app, so either one gives the proxy metrics.
     */
    ODP("OBPROXY"),
    OBPROXY("OBPROXY"),
    ;

    /**
     * The app (a MetricAppLabel name) of the metrics measured on this kind of resource.
     */
    private final String value;

    MetricScope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
