package com.veldevel.ocp.monitor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An exporter to scrape: the host it runs on, its port and path, and its scrape interval in
 * seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpExporterAddr {

    private Long id;

    private Long hostId;

    private Integer port;

    private String path;

    /**
     * Primitive, so the builder or the no-args constructor leaves it 0 when not given.
     */
    private int scrapeInterval;
}
