/*
 * Answers metric queries either on this node through OcpInnerQueryService or by forwarding them to
 * the node whose sharding consumer owns the queried resource. The public query methods check the
 * router flag, any async results, the labels and the route type. When routing applies and more
 * than one server is active, query groups the raw params by a consumer name built from the labels:
 * an exporter type plus a resource id, resolved through the cache helper and the sharding factory.
 * Each group is then answered locally or posted over HTTP to that consumer's innerQuery endpoint.
 * setCaller must run after internalRpcProperty, properties and localServer are set, and close
 * releases the client it builds.
 */
package com.veldevel.ocp.monitor.query;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.distributed.server.DistributedServer;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.sharding.ShardingFactory;
import com.veldevel.ocp.core.sharding.model.ShardingConsumer;
import com.veldevel.ocp.core.util.web.HttpCaller;
import com.veldevel.ocp.core.util.web.HttpCaller.HttpClientConfig;
import com.veldevel.ocp.monitor.AbstractMetricQueryService;
import com.veldevel.ocp.monitor.MonitorAsyncComputeService;
import com.veldevel.ocp.monitor.OcpInnerQueryService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.MetricPrometheusValues;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.RawInnerQueryParam;
import com.veldevel.ocp.monitor.model.properties.LocalMetricProperties;
import com.veldevel.ocp.monitor.param.AdaptedInnerQueryParam;
import com.veldevel.ocp.monitor.param.AsyncQueryParam;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.query.util.MetricQueryConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

@Slf4j
public class LocalMetricQueryService extends AbstractMetricQueryService implements AutoCloseable {

    /**
     * Label keys used to infer the exporter type and resource id of a query; they are compared
     * ignoring case.
     */
    private static final String LABEL_HOST_IP = "svr_ip";
    private static final String LABEL_HOST_PORT = "svr_port";
    private static final String LABEL_CLUSTER_NAME = "ob_cluster_name";
    private static final String LABEL_OB_CLUSTER_ID = "ob_cluster_id";
    private static final String LABEL_OBPROXY_CLUSTER_ID = "obproxy_cluster_id";
    private static final String LABEL_LOGSERVICE_CLUSTER_ID = "logservice_cluster_id";

    @Setter
    private ShardingFactory shardingFactory;
    @Setter
    private DistributedServerManager distributedServerManager;
    @Setter
    private LocalServer localServer;
    @Setter
    private InternalRpcProperty internalRpcProperty;
    @Setter
    private OcpInnerQueryService ocpInnerQueryService;
    @Setter
    private MonitorAsyncComputeService monitorAsyncComputeService;
    /**
     * This node's own consumer name; a routed group whose consumer name equals it is queried
     * locally instead of over HTTP.
     */
    @Setter
    private String metricConsumerName;
    @Setter
    private CachedQueryHelper cachedQueryHelper;
    /**
     * Null until setCaller or the generated setter runs; close skips it while null, and a remote
     * route needs it set.
     */
    @Setter
    private HttpCaller caller;
    @Setter
    private LocalMetricProperties properties;

    /**
     * Only properties is set here; every other collaborator arrives through its setter.
     */
    public LocalMetricQueryService(LocalMetricProperties properties) {
        this.properties = properties;
    }

    /**
     * Builds the HTTP client from the internal RPC credentials, the timeouts and pool sizes in
     * properties, and binds it to the local server IP, so internalRpcProperty, properties and
     * localServer must already be set.
     */
    public void setCaller() {
        String username = internalRpcProperty.readUsername();
        String password = internalRpcProperty.readPassword();
        Integer connectTimeout = properties.getConnectTimeout();
        Integer readTimeout = properties.getReadTimeout();
        int maxTotalConnections = properties.getMaxTotalConnections();
        int maxConnectionsPerRoute = properties.getMaxConnectionsPerRoute();
        log.info("Monitor router init, username={}, connectTimeoutMs={}, readTimeoutMs={}, localBindIp={}",
                username, connectTimeout, readTimeout, localServer.getIp());
        HttpClientConfig httpClientConfig =
                HttpClientConfig.builder()
                        .username(username)
                        .password(password)
                        .connectTimeoutMs(connectTimeout)
                        .readTimeoutMs(readTimeout)
                        .maxTotalConnections(maxTotalConnections)
                        .maxConnectionsPerRoute(maxConnectionsPerRoute)
                        .localBindIp(localServer.getIp())
                        .build();
        this.caller = new HttpCaller(httpClientConfig);
    }

    @Override
    public void close() throws IOException {
        if (caller != null) {
            caller.close();
        }
    }

    @Override
    public String queryServiceType() {
        return MetricServiceType.LOCAL.getValue();
    }

    /**
     * No checks are made; this always returns true.
     */
    @Override
    public boolean validateProperties() {
        return true;
    }

    @Override
    public List<OcpPrometheusQueryResult> evalExpr(String expr, long startTime, long endTime, long step) {
        // Rounds startTime up to the next multiple of step; for example start=100 and step=60 give
        // 100 % 60 = 40, then 100 + 60 - 40 = 120. A step of 0 makes the remainder throw
        // ArithmeticException.
        long alignedStartTime = (startTime % step == 0) ? startTime : (startTime + step - startTime % step);
        if (alignedStartTime != startTime) {
            log.info("align startTime, given={}, alignTo={}", startTime, alignedStartTime);
        }
        // Throws IllegalArgumentException when rounding passes the end; for example start=100,
        // step=60 and end=110 align to 120, which is after 110.
        Validate.isTrue(alignedStartTime <= endTime,
                String.format("startTime cannot after endTime, startTime=%d, alignedStartTime=%d, endTime=%d",
                        startTime, alignedStartTime, endTime));
        AdaptedInnerQueryParam adaptedParam = AdaptedInnerQueryParam.builder()
                .expression(expr)
                .startTime(alignedStartTime)
                .endTime(endTime)
                .step(step)
                .routeType(QueryRouteType.UNSET)
                .build();
        // Expression queries are never routed; they always run on this node with route type UNSET.
        return ocpInnerQueryService.evalExpr(adaptedParam);
    }

    @Override
    public List<OcpPrometheusQueryResult> queryMetric(MetricQueryParam param) {
        // With the router off, the route type is forced to UNSET and the query runs on this node.
        if (!properties.isRouterEnabled()) {
            param.setRouteType(QueryRouteType.UNSET);
            return defaultQueryMetric(param);
        }
        // Routing is tried only when labels exist and the route type is NOT_ROUTED; any other
        // route type takes the default path.
        if (!CollectionUtils.isEmpty(param.getPrometheusLabels())
                && param.getRouteType() == QueryRouteType.NOT_ROUTED) {
            List<DistributedServer> activeServers = distributedServerManager.getActiveServers();
            // With a single active server there is no other node to send to, so grouping by
            // consumer is skipped.
            if (activeServers.size() == 1) {
                return defaultQueryMetric(param);
            }
            // query returns results keyed by metric, so this picks the one metric's list; a key
            // missing from the map, as after a failed remote call, yields null.
            return query(Collections.singletonList(MetricQueryConverter.paramToInnerParam(param)))
                    .get(param.getMetric());
        }
        return defaultQueryMetric(param);
    }

    /**
     * A null adapted param from the inherited adaptParam means nothing can be queried, so an empty
     * list is returned.
     */
    private List<OcpPrometheusQueryResult> defaultQueryMetric(MetricQueryParam param) {
        RawInnerQueryParam rawInnerQueryParam = MetricQueryConverter.paramToInnerParam(param);
        AdaptedInnerQueryParam adaptedParam = adaptParam(rawInnerQueryParam);
        if (adaptedParam == null) {
            return Collections.emptyList();
        }
        return ocpInnerQueryService.queryMetric(adaptedParam);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> queryMetrics(MetricQueryParams params) {
        // Strips every label keyed exactly "app" from the caller's params before any path runs, so
        // the caller's list is changed.
        removeAppInLabels(params);
        if (!properties.isRouterEnabled()) {
            params.setRouteType(QueryRouteType.UNSET);
            return defaultQueryMetrics(params);
        }
        // Async compute results are used only when the service returns entries; otherwise the
        // normal query path below runs.
        if (params.isQueryAsync()) {
            List<AsyncQueryParam> asyncQueryParams = adaptAsyncComputeQueryParam(params);
            Map<String, List<OcpPrometheusQueryResult>> resMap = monitorAsyncComputeService.queryAsyncComputeResult(
                    asyncQueryParams);
            if (!MapUtils.isEmpty(resMap)) {
                return resMap;
            }
        }

        // Same routing rule as queryMetric: labels present, route type NOT_ROUTED and more than
        // one active server.
        if (!CollectionUtils.isEmpty(params.getPrometheusLabels())
                && params.getRouteType() == QueryRouteType.NOT_ROUTED) {
            List<DistributedServer> activeServers = distributedServerManager.getActiveServers();
            if (activeServers.size() == 1) {
                return defaultQueryMetrics(params);
            }
            return query(MetricQueryConverter.paramsToInnerParams(params));
        }
        return defaultQueryMetrics(params);
    }

    @Override
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(BatchMetricQueryParams params) {
        if (!properties.isRouterEnabled()) {
            params.setRouteType(QueryRouteType.UNSET);
            return defaultBatchQueryMetrics(params);
        }
        // Routing needs labels on every item; a single item without labels sends the whole batch
        // to the default path.
        boolean hasEmptyLabels = params.getItems().stream().anyMatch(item -> CollectionUtils
                .isEmpty(item.getPrometheusLabels()));
        if (!hasEmptyLabels && params.getRouteType() == QueryRouteType.NOT_ROUTED) {
            List<DistributedServer> activeServers = distributedServerManager.getActiveServers();
            if (activeServers.size() == 1) {
                return defaultBatchQueryMetrics(params);
            }
            return query(MetricQueryConverter.batchToInnerParams(params));
        }
        return defaultBatchQueryMetrics(params);
    }

    private void removeAppInLabels(MetricQueryParams params) {
        if (params == null || params.getPrometheusLabels() == null) {
            return;
        }
        // removeIf needs a modifiable label list.
        params.getPrometheusLabels()
                .removeIf(prometheusLabel -> "app".equals(prometheusLabel.getLabelKey()));
    }

    /**
     * True when the list is non-null and some label key equals the given name ignoring case; a
     * null list gives false.
     */
    private static final BiPredicate<List<OcpPrometheusLabel>, String> labelsFunc = (p, s) -> p != null && p.stream()
            .anyMatch(ocpPrometheusLabel -> ocpPrometheusLabel.getLabelKey().equalsIgnoreCase(s));

    /**
     * Checks run in a fixed order, so labels holding both svr_ip and ob_cluster_name are typed
     * OB_CLUSTER; null means no known key label.
     */
    private ExporterType typeof(List<OcpPrometheusLabel> labels) {
        if (labelsFunc.test(labels, LABEL_OB_CLUSTER_ID) || labelsFunc.test(labels, LABEL_CLUSTER_NAME)) {
            return ExporterType.OB_CLUSTER;
        }
        if (labelsFunc.test(labels, LABEL_OBPROXY_CLUSTER_ID)) {
            return ExporterType.OB_PROXY;
        }
        if (labelsFunc.test(labels, LABEL_LOGSERVICE_CLUSTER_ID)) {
            return ExporterType.LOG_SERVICE;
        }
        if (labelsFunc.test(labels, LABEL_HOST_IP)) {
            return ExporterType.HOST_MONITOR;
        }
        return null;
    }

    /**
     * Adapts every item and queries them all on this node, leaving route types as they were.
     */
    private Map<String, List<OcpPrometheusQueryResult>> defaultBatchQueryMetrics(BatchMetricQueryParams params) {
        List<RawInnerQueryParam> innerParams = MetricQueryConverter.batchToInnerParams(params);
        List<AdaptedInnerQueryParam> adaptedParams = adaptParam(innerParams);
        return ocpInnerQueryService.batchQueryMetric(adaptedParams);
    }

    /**
     * Adapts every param and queries them all on this node, leaving route types as they were.
     */
    private Map<String, List<OcpPrometheusQueryResult>> defaultQueryMetrics(MetricQueryParams params) {
        List<RawInnerQueryParam> innerParams = MetricQueryConverter.paramsToInnerParams(params);
        List<AdaptedInnerQueryParam> adaptedParams = adaptParam(innerParams);
        return ocpInnerQueryService.queryMetrics(adaptedParams);
    }

    /**
     * Params that cannot be tied to one consumer all fall into the group keyed by the empty
     * string. Results are merged with putAll, so a metric key returned by two groups keeps
     * whichever group the HashMap iterates last.
     */
    private Map<String, List<OcpPrometheusQueryResult>> query(List<RawInnerQueryParam> rawParams) {
        Map<String, List<OcpPrometheusQueryResult>> finalResult = new HashMap<>();
        // Route targets
        Map<String, List<RawInnerQueryParam>> groupedParams =
                rawParams.stream().collect(Collectors.groupingBy(this::getConsumerName));
        if (log.isDebugEnabled()) {
            debugLogging(groupedParams);
        }
        for (String consumerName : groupedParams.keySet()) {
            List<AdaptedInnerQueryParam> adaptedInnerQueryParams = adaptParam(groupedParams.get(consumerName));
            Map<String, List<OcpPrometheusQueryResult>> innerResult = innerQueryOrRoute(consumerName, adaptedInnerQueryParams);
            finalResult.putAll(innerResult);
        }
        return finalResult;
    }

    /**
     * Logs, per consumer group, its size and comma-joined metric names.
     */
    private void debugLogging(Map<String, List<RawInnerQueryParam>> groupedParams) {
        for (String key : groupedParams.keySet()) {
            List<RawInnerQueryParam> rawInnerQueryParams = groupedParams.get(key);
            log.debug("GroupedParams, key={}, size={}, metrics={}", key, rawInnerQueryParams.size(),
                    rawInnerQueryParams.stream().map(RawInnerQueryParam::getMetric).collect(Collectors.joining(",")));
        }
    }

    /**
     * Returns the empty string when the type or id cannot be resolved or the sharding factory
     * finds no consumer.
     */
    private String getConsumerName(RawInnerQueryParam rawParam) {
        List<OcpPrometheusLabel> labels = rawParam.getPrometheusLabels();
        Pair<ExporterType, Long> typeAndId = getTypeAndId(labels);
        ShardingConsumer consumer = getConsumerInfo(typeAndId.getLeft(), typeAndId.getRight());
        return Optional.ofNullable(consumer).map(ShardingConsumer::getName).orElse("");
    }

    /**
     * Returns a pair of nulls when no type is found or a key label is not an exact match. Hosts
     * resolve through a cached lookup by IP and clusters through a cached lookup by id and name,
     * while proxy and log service ids are parsed straight from the label. A non-numeric id makes
     * Long.parseLong throw NumberFormatException, which escapes the grouping in query.
     */
    private Pair<ExporterType, Long> getTypeAndId(List<OcpPrometheusLabel> labels) {
        Function<String, String> labelValueFunc = s -> labels.stream()
                .filter(ocpPrometheusLabel -> ocpPrometheusLabel.getLabelKey().equalsIgnoreCase(s))
                .map(OcpPrometheusLabel::getLabelValue)
                .findAny()
                .orElse(null);

        ExporterType type = typeof(labels);
        // A selector other than exact match can cover many resources, so no single owner is chosen
        // and the param stays unrouted.
        if (type == null || matchRegex(type, labels)) {
            return Pair.of(null, null);
        }
        Long resourceId;
        switch (type) {
            case HOST_MONITOR:
                String svrIp = labelValueFunc.apply(LABEL_HOST_IP);
                HostOverviewEntity h = cachedQueryHelper.findHostByIp(svrIp);
                resourceId = Optional.ofNullable(h).map(HostOverviewEntity::getId).orElse(null);
                break;
            case OB_CLUSTER:
                String clusterName = labelValueFunc.apply(LABEL_CLUSTER_NAME);
                Long obClusterId = Optional.ofNullable(labelValueFunc.apply(LABEL_OB_CLUSTER_ID))
                        .map(Long::parseLong)
                        .orElse(null);
                ObClusterOverviewEntity o = cachedQueryHelper.findObClusterByObClusterIdAndName(obClusterId,
                        clusterName);
                resourceId = Optional.ofNullable(o).map(ObClusterOverviewEntity::getId).orElse(null);
                break;
            case OB_PROXY:
                resourceId = Optional.ofNullable(labelValueFunc.apply(LABEL_OBPROXY_CLUSTER_ID))
                        .map(Long::parseLong)
                        .orElse(null);
                break;
            case LOG_SERVICE:
                resourceId = Optional.ofNullable(labelValueFunc.apply(LABEL_LOGSERVICE_CLUSTER_ID))
                        .map(Long::parseLong)
                        .orElse(null);
                break;
            default:
                resourceId = null;
                break;
        }
        return Pair.of(type, resourceId);
    }

    /**
     * True when the key label's selector is anything but MATCH_EQ, including a missing label,
     * since null differs from MATCH_EQ. For OB_CLUSTER both keys must be exact, so labels carrying
     * only ob_cluster_name count as a regex and are not routed.
     */
    private boolean matchRegex(ExporterType type, List<OcpPrometheusLabel> labels) {
        Function<String, VectorSelectorType> labelMatcherFunc = s -> labels.stream()
                .filter(ocpPrometheusLabel -> ocpPrometheusLabel.getLabelKey().equalsIgnoreCase(s))
                .map(OcpPrometheusLabel::getLabelMatch)
                .findAny()
                .orElse(null);
        boolean matchRegex = false;
        switch (type) {
            case HOST_MONITOR:
                matchRegex = labelMatcherFunc.apply(LABEL_HOST_IP) != VectorSelectorType.MATCH_EQ;
                break;
            case OB_CLUSTER:
                matchRegex = (labelMatcherFunc.apply(LABEL_CLUSTER_NAME) != VectorSelectorType.MATCH_EQ)
                        || (labelMatcherFunc.apply(LABEL_OB_CLUSTER_ID) != VectorSelectorType.MATCH_EQ);
                break;
            case OB_PROXY:
                matchRegex = labelMatcherFunc.apply(LABEL_OBPROXY_CLUSTER_ID) != VectorSelectorType.MATCH_EQ;
                break;
            case LOG_SERVICE:
                matchRegex = labelMatcherFunc.apply(LABEL_LOGSERVICE_CLUSTER_ID) != VectorSelectorType.MATCH_EQ;
                break;
            default:
        }
        return matchRegex;
    }

    private Map<String, List<OcpPrometheusQueryResult>> innerQueryOrRoute(String consumerName,
            List<AdaptedInnerQueryParam> adaptedParams) {
        // An unresolved consumer is queried on this node with route type UNSET.
        if (StringUtils.isEmpty(consumerName)) {
            log.debug("Consumer is empty, route to default");
            setRouteType(adaptedParams, QueryRouteType.UNSET);
            return ocpInnerQueryService.innerQueryMetrics(adaptedParams);
        }
        // Each param is marked ROUTED before either the local query or the remote post, so a post
        // carries the ROUTED type.
        setRouteType(adaptedParams, QueryRouteType.ROUTED);
        // Throws NullPointerException if metricConsumerName was never set.
        if (metricConsumerName.equals(consumerName)) {
            log.debug("Consumer matched, only query current node, size={}", adaptedParams.size());
            return ocpInnerQueryService.innerQueryMetrics(adaptedParams);
        }
        String schema = properties.isSslEnabled() ? "https" : "http";
        // The consumer name is used as the URL host part, with the scheme chosen by the SSL
        // setting.
        String url = schema + "://" + consumerName + "/api/v2/monitor/innerQuery";
        // query remote
        long start = System.currentTimeMillis();
        List<MetricPrometheusValues> resultMapList = new ArrayList<>();
        // An empty response becomes a RuntimeException, which is caught below along with any
        // failure of the post. The error is logged with the metric names, resultMapList stays
        // empty, and the method returns an empty map, so this group adds nothing to the merged
        // result.
        try {
            resultMapList = caller.postForList(url, adaptedParams, MetricPrometheusValues.class)
                    .orElseThrow(() -> new RuntimeException("Query metric failed"));
            long end = System.currentTimeMillis();
            log.info("Query remote metrics, url={}, params={}, duration={}", url, JsonUtils.toJsonString(adaptedParams),
                    (end - start));
        } catch (Exception e) {
            Set<String> metricSet = adaptedParams.stream()
                    .map(AdaptedInnerQueryParam::getMetric)
                    .collect(Collectors.toSet());
            log.error("innerQueryOrRoute post error! consumer={}, metricSet={}, e=", consumerName, metricSet, e);
        }
        // Only the first element of the response list is used as the result map.
        return CollectionUtils.isEmpty(resultMapList) ? new HashMap<>() : resultMapList.get(0);
    }

    /**
     * Looks up the owner under the "metric-collect" scheme, keyed by the exporter type name and
     * resource id; a missing type or id gives null without a lookup.
     */
    private ShardingConsumer getConsumerInfo(ExporterType type, Long resourceId) {
        if (type == null || resourceId == null) {
            return null;
        }
        return shardingFactory.findConsumer("metric-collect", type.name(), resourceId);
    }

    /**
     * Changes each param in place; innerQueryOrRoute relies on this before it queries or posts the
     * same list.
     */
    private void setRouteType(List<AdaptedInnerQueryParam> params, QueryRouteType type) {
        for (AdaptedInnerQueryParam param : params) {
            param.setRouteType(type);
        }
    }

    /**
     * Converts the params and maps each one through the inherited queryParamAdapter; an empty
     * conversion gives an empty list, which the async service then receives.
     */
    private List<AsyncQueryParam> adaptAsyncComputeQueryParam(MetricQueryParams params) {
        List<RawInnerQueryParam> innerParams = MetricQueryConverter.paramsToInnerParams(params);
        if (CollectionUtils.isEmpty(innerParams)) {
            return Collections.emptyList();
        }
        return innerParams.stream()
                .map(param -> queryParamAdapter.adaptToAsyncQueryParam(param))
                .collect(Collectors.toList());
    }

}
