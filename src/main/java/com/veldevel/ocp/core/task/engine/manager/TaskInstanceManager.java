package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;

import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Records task instances in metadb and runs them one after another on a background thread, so
 * tasks run in the order they are submitted.
 */
@Slf4j
@Component
public class TaskInstanceManager {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "task-engine");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Saves the instance as RUNNING and starts it; inside a transaction it starts once that
     * commits, and not at all when it rolls back.
     */
    public TaskInstance submitTask(TaskType type, Template template, Context context) {
        TaskInstance instance = new TaskInstance();
        instance.setName(template.getName());
        instance.setType(type);
        instance.setStatus(TaskStatus.RUNNING);
        instance.setStartTime(LocalDateTime.now());
        TaskInstance saved = taskInstanceRepository.save(instance);
        Runnable start = () -> executor.execute(() -> run(saved.getId(), template, context));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start.run();
                }
            });
        } else {
            start.run();
        }
        return saved;
    }

    /**
     * Runs the steps in order. A step over a list runs for every element even when one fails; a
     * failed step ends the task FAILED without running the later ones.
     */
    private void run(Long id, Template template, Context context) {
        TaskStatus status = TaskStatus.SUCCESSFUL;
        for (Template.Step step : template.getSteps()) {
            boolean failed = false;
            if (step.getContextKey() == null) {
                failed = !runNode(id, step, context);
            } else {
                for (String value : context.getList(step.getContextKey())) {
                    failed |= !runNode(id, step, context.withValue(step.getContextKey(), value));
                }
            }
            if (failed) {
                status = TaskStatus.FAILED;
                break;
            }
        }
        TaskInstance instance = taskInstanceRepository.findById(id).orElseThrow();
        instance.setStatus(status);
        instance.setEndTime(LocalDateTime.now());
        taskInstanceRepository.save(instance);
        log.info("Task {} ({}) ended {}", id, template.getName(), status);
    }

    private boolean runNode(Long id, Template.Step step, Context context) {
        try {
            step.getNode().run(context);
            return true;
        } catch (Exception e) {
            log.error("Task {} node {} failed", id, step.getNode().getClass().getSimpleName(), e);
            return false;
        }
    }

    @PreDestroy
    void shutdown() {
        executor.shutdownNow();
    }
}
