package com.veldevel.ocp.monitor.constants;

/**
 * Kinds of metric exporters, each collected for its own kind of resource.
 */
public enum ExporterType {
    /**
     * Each constant needs a case in MetricAppLabel.convertExporterType, or conversion throws.
     */
    OB_CLUSTER,
    OB_PROXY,
    LOG_PROXY,
    LOG_SERVICE,
    HOST_MONITOR,
    INNER_EXPORTER,
    AGENT_MONITOR,
    OB_LB,
    OB_DNS,
}
