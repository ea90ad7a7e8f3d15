package com.veldevel.ocp.monitor;

/**
 * Gathers this service's own metrics for export.
 */
public interface InnerExporterService {

    /**
     * Returns nothing; whatever is gathered must be handed on within the call.
     */
    void collect();
}
