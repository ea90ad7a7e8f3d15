package com.veldevel.ocp.common.sql;

/**
 * The kind of a SQL statement: a query, or anything else.
 */
public enum SqlType {
    SELECT,
    /**
     * Covers every statement that is not a SELECT, including INSERT, UPDATE and DDL.
     */
    OTHER,
}
