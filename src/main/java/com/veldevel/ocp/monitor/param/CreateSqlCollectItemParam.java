package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A custom SQL collect config to create: each metric of it becomes the collect item
 * "name_metric".
 */
@Data
public class CreateSqlCollectItemParam {

    private String name;

    private String sql;

    /**
     * The same interval must be given again to delete this config.
     */
    private CollectInterval collectInterval;

    /**
     * Metric name to its column and description.
     */
    private Map<String, MetricInfo> metrics;

    /**
     * Label name to the result column holding its value.
     */
    private Map<String, String> tags;

    /**
     * The values for the placeholders of the SQL, in order.
     */
    private List<MonitorAgentParams> params;

    /**
     * Exclusive bounds of the server versions; empty for no bound.
     */
    private String minObVersion;

    private String maxObVersion;

    private String conditions;

    private boolean enableCache;

    private Long cacheExpire;

    /**
     * The params' names joined by commas; null without params.
     */
    public String getParamStr() {
        // For example, [OB_SVR_IP, OB_SVR_PORT] gives "OB_SVR_IP,OB_SVR_PORT". An empty list gives
        // an empty string, not null.
        return params == null ? null : params.stream().map(Enum::name).collect(Collectors.joining(","));
    }

    /**
     * The values that fill placeholders: those of the server the SQL runs on.
     */
    public enum MonitorAgentParams {
        /**
         * The order in params must follow the order of the placeholders in the SQL.
         */
        OB_SVR_IP,
        OB_SVR_PORT,
    }

    @Data
    public static class MetricInfo {

        /**
         * The result column holding the value.
         */
        private String field;

        private CollectItemFeature feature;

        private String description;

        private String descriptionEn;

        private String unit;
    }
}
