package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The kind of resource whose version bounds a metric meta.
 */
public enum VersionTarget {
    OBCLUSTER,
    OBPROXY,
    LOG_SERVICE,
    HOST,
}
