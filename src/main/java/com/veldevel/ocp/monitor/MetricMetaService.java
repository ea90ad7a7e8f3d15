package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.monitor.model.MetricClass;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.monitor.param.MetricMetaCondition;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The catalogue of metrics: metric classes with their groups and metas, realtime monitor metas and
 * alarm metas.
 */
public interface MetricMetaService {

    /**
     * Metric classes of a scope and type, each with its groups and metas in order; only classes
     * with a meta visible under the condition are kept.
     */
    Page<MetricClass> listMetricClasses(MetricScope scope, MetricType type, Pageable pageable,
            MetricMetaCondition condition);

    /**
     * Realtime monitor metas of the comma-separated scopes (all when empty), without those outside
     * the version of the cluster when a cluster id is given.
     */
    Page<RealtimeMonitorMeta> listMetricMetasForRealtimeMonitor(String scope, Long clusterId, Pageable pageable);

    /**
     * Deletes the alarm metric meta with this key and returns how many were deleted.
     */
    int deleteAlarmMetricByKey(String key);
}
