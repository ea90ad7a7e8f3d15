package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Queries of metrics each with its own labels; the batch's route type applies to every item.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchMetricQueryParams {

    /**
     * Each item's own route type is overwritten by the batch's when the batch is converted.
     */
    private List<MetricQueryParam> items;

    @Builder.Default
    private QueryRouteType routeType = QueryRouteType.NOT_ROUTED;
}
