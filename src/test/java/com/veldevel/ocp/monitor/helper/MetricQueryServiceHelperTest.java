/*
 * Runs the query service helper inside a full Spring Boot context and checks its lifecycle and
 * configuration paths. The helper holds one query service per type. A refresh replaces the entry
 * and parks the old instance in a delayed close list, and a later refresh closes items stamped
 * three minutes earlier. Destroy closes both the retired and the live services and empties the
 * map. The config service and published events switch the active types and rewrite Prometheus
 * properties. Because the helper is shared context state, the lifecycle test runs init again after
 * destroy.
 */
package com.veldevel.ocp.monitor.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.OcpPrometheusConfigService;
import com.veldevel.ocp.monitor.config.InnerMetricConfig;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper.DelayedCloseItem;
import com.veldevel.ocp.monitor.model.event.RefreshMetricCollectServiceTypeEvent;
import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;
import com.veldevel.ocp.monitor.model.properties.PrometheusMetricProperties;
import com.veldevel.ocp.monitor.store.SLSMetricDataStore;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MetricQueryServiceHelperTest {

    @Autowired
    private MetricQueryServiceHelper helper;
    @Autowired
    private PrometheusMetricProperties prometheusProperties;
    @Autowired
    private OcpPrometheusConfigService configService;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private MetricQueryService metricQueryService;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /** A closed service fails before it connects; an open one is refused at port 1. */
    private static void assertClosed(MetricQueryService service, boolean closed) {
        // Any query works as a probe: rootCause walks past wrapping exceptions to the innermost
        // one, whose message tells a shut down pool from a live client that tried to connect.
        assertThatThrownBy(() -> service.evalExpr("up", 60, 60, 60)).rootCause()
                .hasMessageContaining(closed ? "Connection pool shut down" : "Connection refused");
    }

    @Test
    void registeredAtStartRetiredOnRefreshClosedThreeMinutesLaterAndOnDestroy() {
        assertThat(helper.getMetricQueryServiceMap()).containsOnlyKeys("local", "prometheus", "sls");
        assertThat(helper.getSlsMetricDataStore()).isInstanceOf(SLSMetricDataStore.class);
        // With Prometheus pointed at port 1 on the loopback address, every query from an open
        // service fails with a refused connection instead of reaching a server.
        prometheusProperties.setAddress("127.0.0.1");
        prometheusProperties.setPort(1);
        // The upper-case type still refreshes the entry read back under prometheus.
        helper.refreshMetricQueryService("PROMETHEUS");
        MetricQueryService first = helper.getMetricQueryService("prometheus");
        helper.refreshMetricQueryService("prometheus");
        MetricQueryService second = helper.getMetricQueryService("prometheus");
        assertThat(second).isNotSameAs(first);
        // Retiring first did not close it; it waits in the delayed close list.
        assertClosed(first, false);
        // as if first was retired three minutes ago: the next refresh closes it, not second
        List<DelayedCloseItem> retired = (List<DelayedCloseItem>) ReflectionTestUtils.getField(helper, "delayedCloseList");
        // The private list is read by reflection, and only the item holding first is replaced by
        // one stamped 180,000 ms, three minutes, in the past.
        retired.replaceAll(item -> ReflectionTestUtils.getField(item, "resource") != first ? item
                : new DelayedCloseItem((AutoCloseable) first, System.currentTimeMillis() - 180_000));
        // This refresh retires second too, but second is stamped now, so only first is old enough
        // to be closed.
        helper.refreshMetricQueryService("prometheus");
        assertClosed(first, true);
        assertClosed(second, false);
        MetricQueryService third = helper.getMetricQueryService("prometheus");
        // Destroy closes second, retired only moments ago, and third, the live service.
        helper.destroy();
        assertClosed(second, true);
        assertClosed(third, true);
        assertThat(helper.getMetricQueryServiceMap()).isEmpty();
        // Restores the services so later tests in the cached context still find them.
        helper.init();
    }

    /**
     * Five views of the active type: two raw properties, two property manager values and the type
     * the injected query service reports.
     */
    private List<String> types() {
        return List.of(propertyService.getProperty("ocp.monitor.metric.service.type"),
                propertyService.getProperty("ocp.monitor.metric.collect.service.type"),
                propertyManager.getMetricServiceType(), propertyManager.getMetricCollectServiceType(),
                metricQueryService.queryServiceType());
    }

    @Test
    void switchingTheServiceTypes() {
        // Mode 1 plus a collect type event set to prometheus moves all five views to prometheus,
        // the injected service included; mode 2 keeps that, and mode 0 moves all five to local.
        configService.changeCollectAndServiceType(1);
        RefreshMetricCollectServiceTypeEvent collect = new RefreshMetricCollectServiceTypeEvent();
        collect.setMetricCollectServiceType("prometheus");
        eventPublisher.publishEvent(collect);
        assertThat(types()).containsOnly("prometheus");
        configService.changeCollectAndServiceType(2);
        assertThat(types()).containsOnly("prometheus");
        configService.changeCollectAndServiceType(0);
        assertThat(types()).containsOnly("local");
    }

    @Test
    void aPrometheusRefreshEventIsStoredAndRebuildsTheService() {
        MetricQueryService old = helper.getMetricQueryService("prometheus");
        RefreshPrometheusConfigEvent event = new RefreshPrometheusConfigEvent();
        event.setUsername("u");
        event.setPassword("p");
        event.setAddress("127.0.0.2");
        event.setPort(9999);
        // Processing the event writes username, password, address and port under
        // ocp.monitor.query.prometheus and rebuilds the Prometheus service.
        configService.processRefreshEvent(event);
        assertThat(List.of("authentication.username", "authentication.password", "address", "port").stream()
                .map(k -> propertyService.getProperty("ocp.monitor.query.prometheus." + k)))
                .containsExactly("u", "p", "127.0.0.2", "9999");
        // The rebuilt service takes its range URL from the stored address and port; the port reads
        // back as the string 9999.
        assertThat(helper.getMetricQueryService("prometheus")).isNotSameAs(old).extracting("queryRangeUrl")
                .isEqualTo("http://127.0.0.2:9999/api/v1/query_range");
    }

    @Test
    void selfMetricYamlAndTheStoreForSls() {
        assertThat(MetricParseHelper.getNotSwitchControlOriginalMetricsSet()).containsExactly("ocp_monitor_write_rows");
        // A minute config asked for an SLS store supplies an SLS metric data store.
        assertThat(new InnerMetricConfig("minute").getStoreSupplier(MetricServiceType.SLS).get())
                .isInstanceOf(SLSMetricDataStore.class);
    }
}
