package com.veldevel.ocp.monitor.model.dashboard;

/**
 * How a panel draws its series.
 */
public enum PanelType {
    LINE,
    AREA,
    BAR;

    /**
     * The Grafana panel type: Grafana's time series panel draws every type, told apart by the
     * draw style of GrafanaDashboard.Custom.
     */
    public static String getGrafanaType(PanelType type) {
        // The argument is never read, so a null type also gives "timeseries".
        return "timeseries";
    }
}
