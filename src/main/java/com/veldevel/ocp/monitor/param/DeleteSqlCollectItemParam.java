package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;

import lombok.Data;

/**
 * Names the custom SQL collect config to delete and the interval it is stored under.
 */
@Data
public class DeleteSqlCollectItemParam {

    private String name;

    /**
     * Must be the interval given at creation, since that is where the config is stored.
     */
    private CollectInterval collectInterval;
}
