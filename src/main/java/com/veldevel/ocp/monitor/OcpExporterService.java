package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;

/**
 * The exporters the service scrapes.
 */
public interface OcpExporterService {

    /**
     * Exporters of the type, in id order.
     */
    List<OcpExporterAddr> fetchAllByType(ExporterType type);
}
