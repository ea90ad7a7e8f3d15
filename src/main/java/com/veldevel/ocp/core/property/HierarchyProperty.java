package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyRepository;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A property set per resource of type T (told by an id of type ID), kept in metadb; a resource
 * with no value of its own has none here.
 */
public class HierarchyProperty<T, ID> {

    private final String name;

    private final String targetType;

    private final Function<String, ID> idParser;

    private final HierarchyPropertyRepository repository;

    public HierarchyProperty(String name, Class<T> targetType, Function<String, ID> idParser,
            HierarchyPropertyRepository repository) {
        this.name = name;
        // Keeps the simple name only, so two classes with the same simple name share rows.
        this.targetType = targetType.getSimpleName();
        this.idParser = idParser;
        this.repository = repository;
    }

    /**
     * Sets the resource's own value, replacing the one it had.
     */
    public HierarchyPropertyEntity setValueById(ID id, Object value) {
        // A null id becomes the text "null", which then matches as an ordinary id.
        HierarchyPropertyEntity entity = repository
                .findByNameAndTargetTypeAndTargetId(name, targetType, String.valueOf(id))
                .orElseGet(HierarchyPropertyEntity::new);
        entity.setName(name);
        entity.setTargetType(targetType);
        entity.setTargetId(String.valueOf(id));
        // Stored as text, so getBoolValues reads a null value as false.
        entity.setValue(String.valueOf(value));
        return repository.save(entity);
    }

    /**
     * The values of the resources that have one, read as booleans, by resource id.
     */
    public Map<ID, Boolean> getBoolValues() {
        // Boolean.valueOf ignores case, so "TRUE" is true and "yes" or "1" is false. toMap throws
        // when two stored ids parse to the same key, for example "1" and "01" to 1.
        return repository.findByNameAndTargetType(name, targetType).stream()
                .collect(Collectors.toMap(e -> idParser.apply(e.getTargetId()), e -> Boolean.valueOf(e.getValue())));
    }
}
