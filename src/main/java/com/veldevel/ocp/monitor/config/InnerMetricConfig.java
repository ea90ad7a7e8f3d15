/*
 * Chooses which interval metric data store serves a given metric service type, using scrapeType to
 * pick between the second and minute stores.
 */
package com.veldevel.ocp.monitor.config;

import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.constants.MetricServiceType;
import com.veldevel.ocp.monitor.helper.MetricQueryServiceHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InnerMetricConfig {

    private String scrapeType;

    public Supplier<IIntervalMetricDataStore> getStoreSupplier(MetricServiceType metricServiceType) {
        // The second store is the default, so a null type and any non-SLS type that fails the
        // checks below keep it. Only a local type whose scrapeType is exactly "minute" switches to
        // the minute store.
        Supplier<IIntervalMetricDataStore> metricStore = Beans::secondStore;
        if (MetricServiceType.SLS.equals(metricServiceType)) {
            MetricQueryServiceHelper bean = BeanUtils.getBean(MetricQueryServiceHelper.class);
            metricStore = bean::getSlsMetricDataStore;
        } else if (metricServiceType != null && MetricServiceType.isLocal(metricServiceType.getValue())
                && "minute".equals(scrapeType)) {
            metricStore = Beans::minuteStore;
        }
        return metricStore;
    }
}
