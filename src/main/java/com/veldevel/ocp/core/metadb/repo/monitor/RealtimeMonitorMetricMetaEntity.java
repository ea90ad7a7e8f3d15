package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A metric of the realtime monitor, shown for one scope within the cluster versions it bounds.
 */
@Data
@Entity
@Table(name = "realtime_monitor_metric_meta")
public class RealtimeMonitorMetricMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String metric;

    /**
     * Stored by name; findByScopeIn matches on it, so renaming a RealtimeMonitorMetricScope
     * constant hides its rows.
     */
    @Enumerated(EnumType.STRING)
    private RealtimeMonitorMetricScope scope;

    private String minVersion;

    private String maxVersion;
}
