package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * How often a collect item is gathered: each interval has its own host agent config key.
 */
public enum CollectInterval {
    /**
     * Stored by name on collect items, so renaming a constant breaks existing rows.
     */
    SECOND,
    MINUTE,
}
