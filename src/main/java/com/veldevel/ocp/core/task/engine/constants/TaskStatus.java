package com.veldevel.ocp.core.task.engine.constants;

/**
 * A task instance runs until it ends successful or failed.
 */
public enum TaskStatus {
    RUNNING,
    SUCCESSFUL,
    FAILED,
}
