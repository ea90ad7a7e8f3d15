package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/**
 * Dashboards of the signed-in user: panels of metrics drawn for resources the user may read.
 */
public interface MonitorDashboardService {

    /**
     * Creates a dashboard for the signed-in user and returns it.
     */
    MonitorDashboard createMonitorDashboards(MonitorDashboardParam param);

    /**
     * Updates the dashboard with this id from the param and returns it.
     */
    MonitorDashboard updateMonitorDashboards(Long id, MonitorDashboardParam param);

    /**
     * Overviews: no panels.
     */
    Page<MonitorDashboard> queryMonitorDashboards(Pageable pageable);

    /**
     * One dashboard with its panels, unlike the overviews that the page query returns.
     */
    MonitorDashboard queryMonitorDashboard(Long id);

    /**
     * The dashboards after it move up one place.
     */
    void deleteMonitorDashboards(Long id);

    /**
     * Moves the dashboard to place to (from 1; past the end is last), shifting the ones between.
     */
    MonitorDashboard moveMonitorDashboards(Long id, Integer to);

    /**
     * The metrics a panel on the scope can draw.
     */
    List<DashboardMetricMeta> listMetricMetas(MetricScope scope, MetricType type);

    /**
     * The dashboard with this uid in Grafana's JSON model.
     */
    Resource exportGrafanaDashboard(String uid);

    /**
     * The dashboard with this uid as stored, to import again.
     */
    Resource exportOcpDashboard(String uid);

    /**
     * Creates a dashboard with a new uid from an exported JSON file; returns its id.
     */
    Long importDashboardJson(MultipartFile file);
}
