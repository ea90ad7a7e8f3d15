package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The resource a monitor item is measured on.
 */
public enum MonitorItemDimension {
    /**
     * Stored by name, so renaming a constant leaves rows holding the old name.
     */
    HOST,
    CLUSTER,
    TENANT,
    OBPROXY,
}
