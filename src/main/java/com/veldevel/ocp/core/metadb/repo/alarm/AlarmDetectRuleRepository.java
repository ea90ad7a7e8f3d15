package com.veldevel.ocp.core.metadb.repo.alarm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Containing becomes a database LIKE, so case sensitivity follows the column's collation.
 */
@Repository
public interface AlarmDetectRuleRepository extends JpaRepository<AlarmDetectRuleEntity, Long> {

    /**
     * The rules whose expression holds the text ("%" and "_" taken literally).
     */
    List<AlarmDetectRuleEntity> findByExpressionContaining(String text);
}
