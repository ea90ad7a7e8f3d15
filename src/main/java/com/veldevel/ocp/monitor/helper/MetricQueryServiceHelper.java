/*
 * Keeps one query service and one properties object per metric service type (local, Prometheus,
 * SLS), plus an SLS interval data store, and swaps them when the configured type changes. The
 * constructor indexes the injected beans by type. init then replaces the local, Prometheus and SLS
 * entries with instances built from their properties, and refreshMetricQueryService repeats one of
 * those builds on demand. A replaced instance that is AutoCloseable joins a retirement list;
 * cleanupDelayedCloseResources closes it after three minutes, and destroy closes current and
 * retired instances at shutdown. The two event listeners first write the new type into
 * PropertyManager and the running properties.
 */
package com.veldevel.ocp.monitor.helper;

import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.sharding.ShardingFactory;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.MonitorAsyncComputeService;
import com.veldevel.ocp.monitor.OcpInnerQueryService;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.model.event.RefreshMetricCollectServiceTypeEvent;
import com.veldevel.ocp.monitor.model.event.RefreshMetricServiceTypeEvent;
import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;
import com.veldevel.ocp.monitor.model.properties.LocalMetricProperties;
import com.veldevel.ocp.monitor.model.properties.MetricQueryProperties;
import com.veldevel.ocp.monitor.model.properties.PrometheusMetricProperties;
import com.veldevel.ocp.monitor.model.properties.SLSMetricProperties;
import com.veldevel.ocp.monitor.query.LocalMetricQueryService;
import com.veldevel.ocp.monitor.query.MetricQueryServiceDelegate;
import com.veldevel.ocp.monitor.query.PrometheusMetricQueryService;
import com.veldevel.ocp.monitor.query.SLSMetricQueryService;
import com.veldevel.ocp.monitor.query.util.QueryParamAdapter;
import com.veldevel.ocp.monitor.store.SLSMetricDataStore;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MetricQueryServiceHelper {

    /**
     * Grace period before a retired resource is closed: 3 minutes, i.e. 180000 ms.
     */
    private static final long DELAYED_CLOSE_MILLIS = TimeUnit.MINUTES.toMillis(3);

    /**
     * Keyed by each properties object's queryServiceType; the getter exposes this live map.
     */
    @Getter
    private final Map<String, MetricQueryProperties> queryPropertiesMap = new ConcurrentHashMap<>();

    /**
     * Keyed by service type; replaceMetricQueryService overwrites entries in place, so a reader
     * gets either the old or the new instance for a type.
     */
    @Getter
    private final Map<String, MetricQueryService> metricQueryServiceMap = new ConcurrentHashMap<>();

    /**
     * Retired resources that are closed once they have been retired for at least DELAYED_CLOSE_MILLIS.
     * Replaced query services and the replaced sls metric data store are closed this way.
     */
    private final List<DelayedCloseItem> delayedCloseList = new CopyOnWriteArrayList<>();

    @Autowired
    private PropertyService propertyService;

    /**
     * Volatile so a store swapped by registerSLSMetricDataStore is visible to other threads
     * reading the getter; null until SLS properties are present.
     */
    @Getter
    private volatile IIntervalMetricDataStore slsMetricDataStore;

    private final QueryParamAdapter queryParamAdapter;

    @Autowired
    public MetricQueryServiceHelper(List<MetricQueryProperties> queryProperties,
        List<MetricQueryService> metricQueryServiceList, QueryParamAdapter queryParamAdapter) {
        this.queryParamAdapter = queryParamAdapter;
        for (MetricQueryProperties q : queryProperties) {
            queryPropertiesMap.put(q.queryServiceType(), q);
        }
        for (MetricQueryService metricQueryService : metricQueryServiceList) {
            // Delegate implementations are not indexed, so the map holds only per-type services.
            if (metricQueryService instanceof MetricQueryServiceDelegate) {continue;}
            metricQueryServiceMap.put(metricQueryService.queryServiceType(), metricQueryService);
        }
    }

    /**
     * Runs after injection, so the collaborators in the fields below are set before the register
     * methods hand them to new services.
     */
    @PostConstruct
    public void init() {
        registerLocalMetricQueryServiceIfPrecent();
        registerPrometheusMetricQueryServiceIfPresent();
        registerSLSMetricQueryServiceIfPresent();
        // The SLS data store is built after the SLS query service, the same order
        // refreshMetricQueryService uses.
        registerSLSMetricDataStore();
    }

    @Autowired
    private ShardingFactory shardingFactory;
    @Autowired
    private DistributedServerManager distributedServerManager;
    @Autowired
    private LocalServer localServer;
    @Autowired
    private InternalRpcProperty internalRpcProperty;
    @Autowired
    private OcpInnerQueryService ocpInnerQueryService;
    @Autowired
    private MonitorAsyncComputeService monitorAsyncComputeService;
    @Autowired
    @Qualifier("metricConsumerName")
    private String metricConsumerName;
    @Autowired
    private CachedQueryHelper cachedQueryHelper;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Builds a new local service only when the LOCAL properties are a LocalMetricProperties;
     * otherwise the existing map entry, if any, stays.
     */
    private void registerLocalMetricQueryServiceIfPrecent() {
        MetricQueryProperties props = this.queryPropertiesMap.get(MetricServiceType.LOCAL.getValue());
        if (props instanceof LocalMetricProperties) {
            LocalMetricQueryService service = new LocalMetricQueryService((LocalMetricProperties) props);
            service.setShardingFactory(shardingFactory);
            service.setDistributedServerManager(distributedServerManager);
            service.setLocalServer(localServer);
            service.setInternalRpcProperty(internalRpcProperty);
            service.setOcpInnerQueryService(ocpInnerQueryService);
            service.setMonitorAsyncComputeService(monitorAsyncComputeService);
            service.setMetricConsumerName(metricConsumerName);
            service.setCachedQueryHelper(cachedQueryHelper);
            service.setQueryParamAdapter(queryParamAdapter);
            service.setCaller();

            replaceMetricQueryService(MetricServiceType.LOCAL.getValue(), service);
        }
    }

    private void registerSLSMetricDataStore() {
        MetricQueryProperties props = this.queryPropertiesMap.get(MetricServiceType.SLS.getValue());
        if (props instanceof SLSMetricProperties) {
            IIntervalMetricDataStore newStore = new SLSMetricDataStore((SLSMetricProperties) props);
            // The previous store is read before the volatile write so it can be retired; on the
            // first call it is null, and retiring it does nothing.
            IIntervalMetricDataStore oldStore = this.slsMetricDataStore;
            this.slsMetricDataStore = newStore;
            retireResourceForDelayedClose(oldStore);
        }
    }

    private void registerPrometheusMetricQueryServiceIfPresent() {
        MetricQueryProperties props = this.queryPropertiesMap.get(MetricServiceType.PROMETHEUS.getValue());
        if (props instanceof PrometheusMetricProperties) {
            PrometheusMetricQueryService service =
                new PrometheusMetricQueryService((PrometheusMetricProperties) props);
            service.setQueryParamAdapter(queryParamAdapter);
            replaceMetricQueryService(MetricServiceType.PROMETHEUS.getValue(), service);
        }
    }

    private void registerSLSMetricQueryServiceIfPresent() {
        MetricQueryProperties props = this.queryPropertiesMap.get(MetricServiceType.SLS.getValue());
        if (props instanceof SLSMetricProperties) {
            SLSMetricQueryService service = new SLSMetricQueryService((SLSMetricProperties) props);
            service.setQueryParamAdapter(queryParamAdapter);
            replaceMetricQueryService(MetricServiceType.SLS.getValue(), service);
        }
    }

    /**
     * Exceptions during the swap are logged and swallowed, so init or a refresh goes on to its
     * next step.
     */
    private void replaceMetricQueryService(String type, MetricQueryService newService) {
        try {
            MetricQueryService oldService = metricQueryServiceMap.put(type, newService);
            // The identity check keeps an instance from being scheduled for closing while it is
            // still the current entry; a null old value is ignored by
            // retireResourceForDelayedClose.
            if (oldService != newService) {
                retireResourceForDelayedClose(oldService);
            }
        } catch (Exception e) {
            log.warn("Failed to replace metric resource: {}", newService.getClass().getName(), e);
        }
    }

    /**
     * Only AutoCloseable resources are tracked; anything else, including null, is dropped without
     * being recorded.
     */
    private void retireResourceForDelayedClose(Object resource) {
        if (!(resource instanceof AutoCloseable)) {return;}
        delayedCloseList.add(new DelayedCloseItem((AutoCloseable) resource, System.currentTimeMillis()));
        log.info("Retired metric resource for delayed close: {}, listSize={}",
            resource.getClass().getName(), delayedCloseList.size());
    }

    /**
     * Runs at the end of each refreshMetricQueryService, so a retired resource is closed at the
     * first refresh after its grace period.
     */
    public void cleanupDelayedCloseResources() {
        if (delayedCloseList.isEmpty()) {return;}
        long deadline = System.currentTimeMillis() - DELAYED_CLOSE_MILLIS;
        // The short-circuit attempts close only for expired items, and a close that throws returns
        // false, keeping the item for another try. Example: an item retired at 1,000,000 ms is
        // kept by a cleanup at 1,150,000 ms (deadline 970,000) and closed by one at 1,200,000 ms
        // (deadline 1,020,000).
        delayedCloseList.removeIf(item -> item.retiredAtMs <= deadline && closeQuietly(item.resource));
        if (!delayedCloseList.isEmpty()) {
            log.debug("Delayed close list still has {} metric resources", delayedCloseList.size());
        }
    }

    /**
     * Returns true when there is nothing to close (null or not AutoCloseable) or close succeeds,
     * so cleanup removes such entries.
     */
    private boolean closeQuietly(Object resource) {
        if (!(resource instanceof AutoCloseable)) {return true;}
        String className = resource.getClass().getName();
        try {
            log.info("Close metric resource: {}", className);
            ((AutoCloseable) resource).close();
            return true;
        } catch (Exception e) {
            log.warn("Failed to close metric resource: {}", className, e);
            return false;
        }
    }

    /**
     * Null when no service is registered for the type.
     */
    @Nullable
    public MetricQueryService getMetricQueryService(String type) {
        return this.metricQueryServiceMap.get(type);
    }

    @Nullable
    public MetricQueryProperties getMetricQueryProperties(String type) {
        return this.queryPropertiesMap.get(type);
    }

    /**
     * Synchronized so concurrent refreshes do not interleave swaps and cleanup; a null type is
     * ignored.
     */
    public synchronized void refreshMetricQueryService(String type) {
        if (type == null) {return;}

        // Normalises the incoming value through MetricServiceType so the isLocal, isPrometheus and
        // isSls checks and the map keys use the canonical value.
        type = MetricServiceType.fromValue(type).getValue();
        log.info("Refreshed MetricQueryService for type: {}", type);

        if (MetricServiceType.isLocal(type)) {
            registerLocalMetricQueryServiceIfPrecent();
        } else if (MetricServiceType.isPrometheus(type)) {
            registerPrometheusMetricQueryServiceIfPresent();
        } else if (MetricServiceType.isSls(type)) {
            // An SLS refresh rebuilds both the query service and the data store from the same
            // properties.
            registerSLSMetricQueryServiceIfPresent();
            registerSLSMetricDataStore();
        }

        cleanupDelayedCloseResources();
    }

    /**
     * Closes everything whatever its retirement age; closeQuietly swallows failures, so one
     * failing close does not stop the rest.
     */
    @PreDestroy
    public void destroy() {
        log.info("Destroy MetricQueryServiceHelper start");
        this.metricQueryServiceMap.values().forEach(this::closeQuietly);
        this.metricQueryServiceMap.clear();
        closeQuietly(this.slsMetricDataStore);
        this.slsMetricDataStore = null;
        this.delayedCloseList.forEach(item -> closeQuietly(item.resource));
        this.delayedCloseList.clear();
        log.info("Destroy MetricQueryServiceHelper end");
    }

    /**
     * Pairs a retired resource with its retirement time in epoch milliseconds, which cleanup
     * compares against its deadline.
     */
    static final class DelayedCloseItem {
        private final AutoCloseable resource;
        private final long retiredAtMs;

        DelayedCloseItem(AutoCloseable resource, long retiredAtMs) {
            this.resource = resource;
            this.retiredAtMs = retiredAtMs;
        }
    }

    @EventListener(RefreshMetricServiceTypeEvent.class)
    public void onRefreshMetricServiceType(RefreshMetricServiceTypeEvent event) {
        log.info("Refresh MetricServiceType start event:{}", event);
        String metricServiceType = event.getMetricServiceType();
        // 1.Update the global configuration
        propertyManager.setMetricServiceType(metricServiceType);
        // The new type is recorded in PropertyManager and the running properties before the
        // services are rebuilt below.
        propertyService.innerUpdateRunningPropertyForce("ocp.monitor.metric.service.type", metricServiceType);
        // 2.Refresh MetricQueryService
        this.refreshMetricQueryService(metricServiceType);
        log.info("Refresh MetricServiceType end event!");
    }

    /**
     * Mutates the registered Prometheus properties in place and does nothing if none are
     * registered. A Prometheus service built afterwards, for example by refreshMetricQueryService,
     * is constructed from these values; this method itself swaps no service.
     */
    public void updatePrometheusQueryProperties(RefreshPrometheusConfigEvent event) {
        MetricQueryProperties metricQueryProperties =
            getMetricQueryProperties(MetricServiceType.PROMETHEUS.getValue());
        if (metricQueryProperties instanceof PrometheusMetricProperties) {
            PrometheusMetricProperties properties = (PrometheusMetricProperties) metricQueryProperties;
            properties.setUserName(event.getUsername());
            properties.setPassword(event.getPassword());
            properties.setAddress(event.getAddress());
            properties.setPort(event.getPort());
        }
    }

    /**
     * Only records the collect service type in PropertyManager and the running properties; no
     * query service or data store is rebuilt.
     */
    @EventListener(RefreshMetricCollectServiceTypeEvent.class)
    public void refreshMetricCollectServiceTypeEvent(RefreshMetricCollectServiceTypeEvent event) {
        log.info("Refresh MetricCollectServiceType start event:{}", event);
        String serviceType = event.getMetricCollectServiceType();
        // 1.Update the global configuration
        propertyManager.setMetricCollectServiceType(serviceType);
        propertyService
            .innerUpdateRunningPropertyForce("ocp.monitor.metric.collect.service.type", serviceType);
        log.info("Refresh MetricCollectServiceType end event!");
    }
}
