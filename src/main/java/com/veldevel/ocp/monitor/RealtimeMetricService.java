package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.monitor.model.realtime.AlarmOverview;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.MetricsOverview;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObZoneMetrics;
import com.veldevel.ocp.monitor.model.realtime.UnitMetrics;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The resources of a cluster (id: its metadb id) that the signed-in user may read, each with the
 * latest values of the requested metrics (comma-separated names) and its active alarm counts.
 */
public interface RealtimeMetricService {

    /**
     * The cluster itself with its metrics and alarm counts; not a page, since there is only one.
     */
    ObClusterMetrics queryObClusterMetrics(Long id, String metrics);

    /**
     * Here zoneIdList comes before metrics, unlike the server and tenant queries.
     */
    Page<ObZoneMetrics> queryObZoneMetrics(Long id, List<Long> zoneIdList, String metrics, Pageable pageable);

    /**
     * Servers narrowed by server ids, statuses and zone names.
     */
    Page<ObServerMetrics> queryObServerMetrics(Long id, String metrics, List<Long> serverIdList,
            List<ObServerStatus> statusList, List<String> zoneList, Pageable pageable);

    /**
     * ObProxy clusters narrowed by status.
     */
    Page<ObProxyClusterMetrics> queryObProxyClusterMetrics(Long id, String metrics,
            List<ObproxyClusterStatus> statusList, Pageable pageable);

    /**
     * ObProxy servers narrowed by ObProxy cluster id, server ids and statuses.
     */
    Page<ObProxyServerMetrics> queryObProxyServerMetrics(Long id, String metrics, Long obproxyClusterId,
            List<Long> serverIdList, List<ObproxyServerStatus> statusList, Pageable pageable);

    /**
     * Tenants narrowed by tenant ids and statuses.
     */
    Page<ObTenantMetrics> queryObTenantMetrics(Long id, String metrics, List<Long> tenantIdList,
            List<TenantStatus> statusList, Pageable pageable);

    /**
     * Units of one tenant; metrics comes after the id list here, so check the argument order when
     * calling.
     */
    Page<UnitMetrics> queryUnitMetrics(Long id, Long tenantId, List<Long> unitIdList, String metrics,
            Pageable pageable);

    /**
     * Hosts narrowed by service type, host ids, zone names and statuses.
     */
    Page<HostMetrics> queryHostMetrics(Long id, String metrics, HostServiceType serviceType, List<Long> hostIdList,
            List<String> zoneNameList, List<HostStatus> statusList, Pageable pageable);

    /**
     * Every resource of the cluster with the realtime monitor's metrics of its scope; refused for a
     * cluster of 30 servers or more.
     */
    MetricsOverview queryMetricOverviews(Long id);

    /**
     * The active alarm counts of every kind of resource of the cluster.
     */
    AlarmOverview queryAlarmOverviews(Long id);
}
