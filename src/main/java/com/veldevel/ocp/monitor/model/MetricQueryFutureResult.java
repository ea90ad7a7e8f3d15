package com.veldevel.ocp.monitor.model;

import java.util.List;
import java.util.concurrent.Future;

import lombok.Builder;
import lombok.Data;

/**
 * A metric's query running in a pool.
 */
@Data
@Builder
public class MetricQueryFutureResult {

    private String metric;

    /**
     * Calling get blocks until the query ends, and throws ExecutionException if the query failed.
     */
    private Future<List<OcpPrometheusQueryResult>> future;
}
