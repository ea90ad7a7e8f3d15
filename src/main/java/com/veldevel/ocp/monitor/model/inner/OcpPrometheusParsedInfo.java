package com.veldevel.ocp.monitor.model.inner;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What parsing an expression found: the selectors, in the order they appear, as collect items.
 */
@Data
public class OcpPrometheusParsedInfo {

    private final String expr;
    /**
     * Final with no setter: the constructor takes only expr, and parsing adds to this list.
     */
    private final List<OcpPrometheusQueryMeta> collectItems = new ArrayList<>();
}
