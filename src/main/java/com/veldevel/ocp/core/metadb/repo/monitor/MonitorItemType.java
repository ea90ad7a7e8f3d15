package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * DEFAULT items are built in; CUSTOM items are made by users.
 */
public enum MonitorItemType {
    /**
     * Stored by name, so renaming a constant leaves rows holding the old name.
     */
    DEFAULT,
    CUSTOM,
}
