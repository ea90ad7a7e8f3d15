/*
 * Finds property values by name and target type, either for every target or for one target id.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HierarchyPropertyRepository extends JpaRepository<HierarchyPropertyEntity, Long> {

    List<HierarchyPropertyEntity> findByNameAndTargetType(String name, String targetType);

    /**
     * Empty when that target has no value; two or more matching rows make the call fail.
     */
    Optional<HierarchyPropertyEntity> findByNameAndTargetTypeAndTargetId(String name, String targetType,
            String targetId);
}
