/*
 * Answers queries that another node forwards for resources this node collects, by running them
 * through the inner query service.
 */
package com.veldevel.ocp.monitor.controller;

import com.veldevel.ocp.monitor.OcpInnerQueryService;
import com.veldevel.ocp.monitor.model.MetricPrometheusValues;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The route between nodes: another node sends the queries of resources this node collects.
 */
@RestController
public class InnerQueryController {

    @Autowired
    private OcpInnerQueryService ocpInnerQueryService;

    @PostMapping("/api/v2/monitor/innerQuery")
    public List<MetricPrometheusValues> innerQuery(@RequestBody List<AdaptedInnerQueryParam> params) {
        // The whole result map, keyed by metric, goes into one MetricPrometheusValues, so the
        // returned list always has exactly one element, even when the map is empty.
        return Collections.singletonList(new MetricPrometheusValues(ocpInnerQueryService.innerQueryMetrics(params)));
    }
}
