/*
 * Stores and loads TaskInstance objects by Long id, using only the CRUD methods JpaRepository
 * supplies.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskInstanceRepository extends JpaRepository<TaskInstance, Long> {
}
