package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An alarmable metric: a metric meta, named by its key, alarmed for an app and a scope.
 */
@Data
@Entity
@Table(name = "alarm_metric")
public class AlarmMetricEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Plain id of a MetricMetaEntity, with no join mapped.
     */
    private Long metricMetaId;

    /**
     * Holds the meta's key; deleteByName removes every row that has this key.
     */
    private String name;

    /**
     * Enums are stored by constant name, so renaming an OcpAppType or OcpAlarmScope constant stops
     * existing rows from loading.
     */
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;

    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;
}
