/*
 * Applies Prometheus query settings and switches the metric collect and service types between
 * local and Prometheus. processRefreshEvent writes the address, port and credentials from an event
 * into running properties, then hands the event to the query helper and refreshes the Prometheus
 * query service. changeCollectAndServiceType accepts 1 or 0: 1 moves the service type to
 * Prometheus, while 0 first moves the collect type to local and then the service type. Each change
 * updates the running property and then publishes a matching refresh event through the distributed
 * publisher.
 */
package com.veldevel.ocp.monitor.promethues;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.monitor.OcpPrometheusConfigService;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper;
import com.veldevel.ocp.monitor.model.event.RefreshMetricCollectServiceTypeEvent;
import com.veldevel.ocp.monitor.model.event.RefreshMetricServiceTypeEvent;
import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OcpPrometheusConfigServiceImpl implements OcpPrometheusConfigService {

    /**
     * The only status values changeCollectAndServiceType acts on; any other value is logged and
     * ignored.
     */
    private static final int ENABLE = 1;
    private static final int DISABLE = 0;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    @Autowired
    private MetricQueryServiceHelper metricQueryServiceHelper;

    @Override
    public void processRefreshEvent(RefreshPrometheusConfigEvent event) {
        // Converted by hand so a missing port stays null; String.valueOf on a null Integer would
        // store the text "null".
        String port = event.getPort() == null ? null : String.valueOf(event.getPort());
        // 更新prometheus配置
        propertyService.innerUpdateRunningPropertyForce(
            "ocp.monitor.query.prometheus.authentication.username", event.getUsername());
        propertyService.innerUpdateRunningPropertyForce(
            "ocp.monitor.query.prometheus.authentication.password", event.getPassword());
        propertyService.innerUpdateRunningPropertyForce("ocp.monitor.query.prometheus.address",
            event.getAddress());
        propertyService.innerUpdateRunningPropertyForce("ocp.monitor.query.prometheus.port", port);
        String prometheusValue = MetricServiceType.PROMETHEUS.getValue();
        // 更新MetricQueryService
        metricQueryServiceHelper.updatePrometheusQueryProperties(event);
        // Called after the helper has received the event's settings.
        metricQueryServiceHelper.refreshMetricQueryService(prometheusValue);
    }

    @Override
    public void changeCollectAndServiceType(int status) {
        // 校验status
        if (status != ENABLE && status != DISABLE) {
            log.warn("changeCollectAndServiceType fail! status is invalid! status:{}", status);
            return;
        }
        // 如果status=1,则将服务端改为prometheus
        if (status == ENABLE) {
            String property = propertyService.getProperty("ocp.monitor.metric.service.type");
            String prometheusValue = MetricServiceType.PROMETHEUS.getValue();
            // Case-insensitive match; a null property counts as not Prometheus, so the switch goes
            // ahead.
            if (property != null && StringUtils.equalsIgnoreCase(property, prometheusValue)) {
                // 目前状态已是prometheus,不再继续操作
                return;

            }
            // 刷新MONITOR_SERVICE_TYPE配置
            propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.metric.service.type", prometheusValue);
            // 广播
            RefreshMetricServiceTypeEvent event = new RefreshMetricServiceTypeEvent();
            event.setMetricServiceType(prometheusValue);
            // Published only after the local running property is updated.
            distributedEventPublisher.publishEvent(event);
            log.info("changeCollectAndServiceType status enable! update MONITOR_SERVICE_TYPE:{}", prometheusValue);
            // The enable path never changes the collect type.
            return;
        }
        // status=0: 先将采集端切换为本地,再将服务端切换为本地
        // 查询采集端是否是prometheus
        String property = propertyService.getProperty("ocp.monitor.metric.collect.service.type");
        // On disable the collect type is switched before the service type; with both set to
        // Prometheus, a call with 0 makes two property updates and publishes two events.
        if (property != null && StringUtils.equalsIgnoreCase(property, MetricServiceType.PROMETHEUS.getValue())) {
            // 将采集端改为本地,立即更新配置并刷新
            String localValue = MetricServiceType.LOCAL.getValue();
            propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.metric.collect.service.type", localValue);
            // 广播
            RefreshMetricCollectServiceTypeEvent event = new RefreshMetricCollectServiceTypeEvent();
            event.setMetricCollectServiceType(localValue);
            distributedEventPublisher.publishEvent(event);
            log.info("changeCollectAndServiceType status disable! update MONITOR_COLLECT_SERVICE_TYPE:{}", localValue);
        }
        // 采集端更新完后,若服务端为prometheus则切换为本地
        String serviceTypeFromDB = propertyService.getProperty("ocp.monitor.metric.service.type");
        // Reads the service type after the collect switch, so both checks are independent; if
        // neither is Prometheus, nothing is changed or logged.
        if (MetricServiceType.isPrometheus(serviceTypeFromDB)) {
            String localValue = MetricServiceType.LOCAL.getValue();
            propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.metric.service.type", localValue);
            // 广播
            RefreshMetricServiceTypeEvent event = new RefreshMetricServiceTypeEvent();
            event.setMetricServiceType(localValue);
            distributedEventPublisher.publishEvent(event);
            log.info("changeCollectAndServiceType status disable! update MONITOR_SERVICE_TYPE:{}", localValue);
        }
    }
}
