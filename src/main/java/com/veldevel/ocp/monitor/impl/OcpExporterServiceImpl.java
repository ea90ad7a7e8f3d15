/*
 * Reads the exporter addresses of one exporter type from the monitor database through the
 * qualified JdbcTemplate, one row per exporter, mapped to OcpExporterAddr by property name.
 */
package com.veldevel.ocp.monitor.impl;

import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Exporters from the metadb table `ocp_exporter`.
 */
@Service
public class OcpExporterServiceImpl implements OcpExporterService {

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Override
    public List<OcpExporterAddr> fetchAllByType(ExporterType type) {
        // The enum's name() is bound as the type value, so the column must hold constant names;
        // ordering by id keeps the list order stable between calls, and BeanPropertyRowMapper maps
        // columns such as host_id to camel-case properties.
        return monitorJdbcTemplate.query("SELECT `id`, `host_id`, `port`, `path`, `scrape_interval` FROM `ocp_exporter` "
                + "WHERE `type` = ? ORDER BY `id`", new BeanPropertyRowMapper<>(OcpExporterAddr.class), type.name());
    }
}
