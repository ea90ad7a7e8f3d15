package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.param.AsyncQueryParam;

import java.util.List;
import java.util.Map;

/**
 * Reads results computed ahead of queries.
 */
public interface MonitorAsyncComputeService {

    /**
     * Precomputed series keyed by metric; params with nothing precomputed are left out, so the map
     * is empty when none has any.
     */
    Map<String, List<OcpPrometheusQueryResult>> queryAsyncComputeResult(List<AsyncQueryParam> params);
}
