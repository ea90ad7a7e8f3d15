package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;

import java.util.List;
import java.util.Map;

/**
 * Evaluates filled metric expressions over the local metric store.
 */
public interface OcpInnerQueryService {

    /**
     * The series of the expression from start to end at each step; results carry the param's
     * metric, which may be null.
     */
    List<OcpPrometheusQueryResult> evalExpr(AdaptedInnerQueryParam param);

    /**
     * The series of one filled metric param.
     */
    List<OcpPrometheusQueryResult> queryMetric(AdaptedInnerQueryParam param);

    /**
     * The series of every param, keyed by metric; params of one metric add to one list.
     */
    Map<String, List<OcpPrometheusQueryResult>> queryMetrics(List<AdaptedInnerQueryParam> params);

    /**
     * The series of the batched params, keyed by metric like queryMetrics.
     */
    Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(List<AdaptedInnerQueryParam> params);

    /**
     * Answers params grouped for this node, locally or as sent by another node.
     */
    Map<String, List<OcpPrometheusQueryResult>> innerQueryMetrics(List<AdaptedInnerQueryParam> params);
}
