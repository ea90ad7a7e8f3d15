package com.veldevel.ocp.core.task.engine.constants;

/**
 * Why a task runs: MANUAL tasks are started by a user's action.
 */
public enum TaskType {
    MANUAL,
}
