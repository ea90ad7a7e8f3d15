package com.veldevel.ocp.core.metadb.repo.alarm;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The detect rule of an alarm type: a PromQL expression over metrics.
 */
@Data
@Entity
@Table(name = "alarm_detect_rule")
public class AlarmDetectRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Linked to AlarmRuleEntity.alarmType by equal strings only; no join column ties the two
     * together.
     */
    private String alarmType;

    /**
     * Searched by substring through findByExpressionContaining.
     */
    private String expression;
}
