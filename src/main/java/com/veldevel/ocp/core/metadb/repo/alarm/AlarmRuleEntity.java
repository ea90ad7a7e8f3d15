/*
 * Maps alarm_rule rows, each tied to an alarm type by its text.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An alarm rule of an alarm type.
 */
@Data
@Entity
@Table(name = "alarm_rule")
public class AlarmRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Matched by exact text in AlarmRuleRepository's bulk delete.
     */
    private String alarmType;
}
