package com.veldevel.ocp.core.metadb.repo.property;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The value of a property set for one resource: its type and id.
 */
@Data
@Entity
@Table(name = "hierarchy_property")
public class HierarchyPropertyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String targetType;

    /**
     * Ids of every type are kept as text; HierarchyProperty parses them back with its idParser.
     */
    private String targetId;

    /**
     * Text from String.valueOf, so a null value is stored as "null".
     */
    private String value;
}
