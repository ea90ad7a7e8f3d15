package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.property.HostAgentConfig;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Collect items, and the custom SQL collect configs that the host agents run.
 */
public interface MonitorCollectItemService {

    /**
     * One page of the collect items that match the param.
     */
    Page<MonitorCollectItem> queryMonitorCollectItems(QueryCollectItemsParam param, Pageable pageable);

    /**
     * The items with these names; an empty list when none match.
     */
    List<MonitorCollectItem> queryMonitorCollectItems(List<String> collectItems);

    /**
     * The details of the collect item with this name, as a list.
     */
    List<MonitorCollectItemDetail> queryMonitorCollectItemDetails(String name);

    /**
     * Checks the SQL on a running server, adds its config under the interval's key, saves its items
     * and pushes the key's content to every available host agent.
     */
    HostAgentConfig createMonitorCollectItems(CreateSqlCollectItemParam param);

    /**
     * Removes the config with the name and its items, and pushes the key's remaining content.
     */
    void deleteMonitorCollectItems(DeleteSqlCollectItemParam param);
}
