/*
 * Maps each exporter kind to the app label of the metrics it collects, so one label can cover
 * several exporter kinds.
 */
package com.veldevel.ocp.monitor.constants;

/**
 * The app a metric belongs to, told by the kind of exporter that collects it.
 */
public enum MetricAppLabel {
    OB,
    OBPROXY,
    BINLOG,
    LOG_SERVICE,
    HOST,
    OCP,
    OB_LB,
    OB_DNS;

    public static MetricAppLabel convertExporterType(ExporterType exporterType) {
        switch (exporterType) {
            case OB_CLUSTER:
                return OB;
            case OB_PROXY:
                return OBPROXY;
            case LOG_PROXY:
                return BINLOG;
            case LOG_SERVICE:
                return LOG_SERVICE;
            case HOST_MONITOR:
            // Both the host monitor and agent monitor exporters map to HOST, so the label alone
            // cannot tell them apart.
            case AGENT_MONITOR:
                return HOST;
            case INNER_EXPORTER:
                return OCP;
            case OB_LB:
                return OB_LB;
            case OB_DNS:
                return OB_DNS;
            // Reached only by an ExporterType constant with no case here; a null argument throws
            // NullPointerException at the switch instead.
            default:
                throw new IllegalArgumentException("unknown exporter type " + exporterType);
        }
    }
}
