/*
 * JPA entity for one task run. TaskInstanceManager saves it as RUNNING with a start time, then
 * sets the final status and end time.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One run of a task template, recorded in metadb.
 */
@Data
@Entity
@Table(name = "task_instance")
public class TaskInstance {

    /**
     * The database assigns this on insert, so only the saved copy carries it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored as the constant's name, so renaming a constant breaks stored rows.
     */
    @Enumerated(EnumType.STRING)
    private TaskType type;

    @Enumerated(EnumType.STRING)
    private TaskStatus status;

    private LocalDateTime startTime;

    private LocalDateTime endTime;
}
