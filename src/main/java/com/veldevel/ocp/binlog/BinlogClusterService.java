/*
 * Reads the ids of binlog clusters straight from the metadb table with plain SQL.
 */
package com.veldevel.ocp.binlog;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The binlog clusters in metadb (`binlog_cluster`).
 */
@Service
public class BinlogClusterService {

    /**
     * The qualifier picks the template bean named monitorJdbcTemplate, and every query here runs
     * on it.
     */
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Ids of all binlog clusters, ascending.
     */
    public List<Long> findAllClusterIds() {
        // An empty table gives an empty list.
        return monitorJdbcTemplate.queryForList("SELECT `id` FROM `binlog_cluster` ORDER BY `id`", Long.class);
    }
}
