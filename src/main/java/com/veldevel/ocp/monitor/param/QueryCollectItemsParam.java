package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.util.List;

import lombok.Data;

/**
 * Filters of a collect item query; a null or empty filter matches every item.
 */
@Data
public class QueryCollectItemsParam {

    /**
     * Part of the name, "%" and "_" taken literally.
     */
    private String name;

    /**
     * Null and empty both mean no filter, so an empty list cannot be used to match nothing.
     */
    private List<CollectItemFeature> featureList;

    private List<MonitorItemDimension> dimensionList;

    private List<CollectInterval> collectIntervalList;

    private List<MonitorItemType> typeList;
}
