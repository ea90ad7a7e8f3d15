package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.model.dashboard.Panel;

import java.util.List;

import lombok.Data;

/**
 * A dashboard to create, or the fields to change in one (null or empty ones stay); it is also
 * the JSON a dashboard is stored, exported and imported as.
 */
@Data
public class MonitorDashboardParam {

    /**
     * Unique among the user's dashboards; cannot change.
     */
    private String uid;

    private String title;

    private String description;

    /**
     * Panels are part of the stored JSON, so export and import carry them along with the
     * dashboard.
     */
    private List<Panel> panels;
}
