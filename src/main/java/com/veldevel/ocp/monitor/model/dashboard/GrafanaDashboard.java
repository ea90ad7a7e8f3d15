package com.veldevel.ocp.monitor.model.dashboard;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A dashboard in Grafana's JSON model, with the fields a dashboard of this program fills.
 */
@Data
@Builder
public class GrafanaDashboard {

    private String uid;

    private String title;

    private String description;

    private List<Panel> panels;

    /**
     * Grafana's panel shape, not the Panel of this package; fromGrid names that one in full.
     */
    @Data
    @Builder
    public static class Panel {

        private String title;

        private String description;

        private String type;

        private GridPos gridPos;

        private List<Target> targets;

        private FieldConfig fieldConfig;
    }

    /**
     * One query of a panel: a PromQL expression and the legend of its series.
     */
    @Data
    @Builder
    public static class Target {

        private String expr;

        private String legendFormat;
    }

    /**
     * FieldConfig, Defaults and Custom nest as Grafana's fieldConfig.defaults.custom.
     */
    @Data
    @Builder
    public static class FieldConfig {

        private Defaults defaults;
    }

    @Data
    @Builder
    public static class Defaults {

        private Custom custom;
    }

    /**
     * The time series panel's draw style ("line" or "bars") and fill opacity (0 to 100).
     */
    @Data
    @Builder
    public static class Custom {

        private String drawStyle;

        private Integer fillOpacity;

        /**
         * LINE draws unfilled lines, AREA filled lines and BAR bars; no type draws as LINE.
         */
        public static Custom buildCustom(PanelType type) {
            if (type == PanelType.BAR) {
                return Custom.builder().drawStyle("bars").fillOpacity(100).build();
            }
            // A null type matches neither BAR nor AREA, so it gets line with opacity 0.
            return Custom.builder().drawStyle("line").fillOpacity(type == PanelType.AREA ? 30 : 0).build();
        }
    }

    /**
     * Where a panel is, in grid units: height h, width w, column x and row y.
     */
    @Data
    @Builder
    public static class GridPos {

        private Integer h;

        private Integer w;

        private Integer x;

        private Integer y;

        /**
         * Null for a panel placed nowhere.
         */
        public static GridPos fromGrid(com.veldevel.ocp.monitor.model.dashboard.Panel.Grid grid) {
            if (grid == null) {
                return null;
            }
            // The other Panel is named in full because the nested Panel here shadows it. Fields
            // are copied by name, so their different order in the two classes does not matter.
            return GridPos.builder().h(grid.getH()).w(grid.getW()).x(grid.getX()).y(grid.getY()).build();
        }
    }
}
