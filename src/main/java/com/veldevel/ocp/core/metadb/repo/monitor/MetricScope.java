package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The kind of resource a metric class is shown for. OBPROXY is asked for by callers, while classes
 * of proxies are stored as ODP.
 */
public enum MetricScope {
    CLUSTER,
    TENANT,
    HOST,
    ODP,
    OBPROXY,
}
