package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.RawInnerQueryParam;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;
import com.veldevel.ocp.monitor.query.util.QueryParamAdapter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Setter;

/**
 * A query service that fills metric item expressions through the adapter.
 */
public abstract class AbstractMetricQueryService implements MetricQueryService {

    /**
     * Set through the setter; adaptParam throws NullPointerException until it is set.
     */
    @Setter
    protected QueryParamAdapter queryParamAdapter;

    /**
     * The param with its metric item's expression filled; null when the metric has no item.
     */
    protected AdaptedInnerQueryParam adaptParam(RawInnerQueryParam param) {
        return queryParamAdapter.adaptParam(param);
    }

    /**
     * The params adapted, those of metrics without an item left out.
     */
    protected List<AdaptedInnerQueryParam> adaptParam(List<RawInnerQueryParam> params) {
        // Nulls are dropped, so the result may be shorter than params and has no entry for a
        // metric without an item.
        return params.stream().map(this::adaptParam).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
