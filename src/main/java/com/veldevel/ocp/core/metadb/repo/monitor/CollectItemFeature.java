package com.veldevel.ocp.core.metadb.repo.monitor;

/**
 * The kind of value a collect item gives: a gauge is read as it is, a counter only grows.
 */
public enum CollectItemFeature {
    /**
     * For TEMPLATE metric items, this also picks the expression template.
     */
    GAUGE,
    COUNTER,
}
