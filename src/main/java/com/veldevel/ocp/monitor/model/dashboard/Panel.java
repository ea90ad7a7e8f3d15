package com.veldevel.ocp.monitor.model.dashboard;

import java.util.List;

import lombok.Data;

/**
 * A chart of a dashboard: each of its metrics drawn for each of its targets.
 */
@Data
public class Panel {

    /**
     * The panel's own id, so that a stored dashboard holds more than one uid.
     */
    private String uid;

    private String title;

    private String description;

    private PanelType type;

    /**
     * Grid lists x, y, w, h; GrafanaDashboard.GridPos lists h, w, x, y and copies them by name.
     */
    private Grid grid;

    /**
     * Every metric is drawn for every target: 3 metrics and 2 targets give 6 metric-target pairs.
     */
    private List<DashboardMetricMeta> metrics;

    private List<MonitorTarget> targets;

    /**
     * Where the panel is: column x and row y of its top left corner, width w and height h.
     */
    @Data
    public static class Grid {

        private Integer x;

        private Integer y;

        private Integer w;

        private Integer h;
    }
}
