/*
 * Checks custom visualizations, meaning metric groups with their metas, through the service:
 * queries by location, type and raw or localized name, plus create, update, delete and lookup by
 * metric. Tests seed classes, groups and metas with helpers from MetricCatalogueTestBase, then
 * pass params built by the param helper. Creating needs a metric class for the location, and the
 * created metas take app and version target from that class's scope. Updating removes the old
 * group and its metas rather than editing them in place.
 */
package com.veldevel.ocp.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;
import com.veldevel.ocp.monitor.MonitorVisualizationService;
import com.veldevel.ocp.monitor.impl.MetricCatalogueTestBase;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult.RelatedVisualization;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult.RelatedVisualizationMeta;
import com.veldevel.ocp.monitor.model.metric.MetricItemMeta;
import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.PageRequest;

/**
 * The helpers group, meta and metricClass and the group and meta repositories are inherited from
 * MetricCatalogueTestBase.
 */
class MonitorVisualizationServiceImplTest extends MetricCatalogueTestBase {

    @Autowired
    private MonitorVisualizationServiceImpl visualizationService;
    @Autowired
    private MonitorVisualizationService monitorVisualizationService;

    @AfterEach
    void resetLocale() {
        LocaleContextHolder.resetLocaleContext();
    }

    /**
     * A null location, type or name applies no filter on that field; one page of up to 100 rows is
     * returned.
     */
    private List<String> query(String location, MonitorItemType type, String name) {
        QueryMonitorVisualizationsParam param = new QueryMonitorVisualizationsParam();
        param.setLocation(location);
        param.setType(type);
        param.setName(name);
        return visualizationService.queryMonitorVisualizations(param, PageRequest.of(0, 100))
                .map(MonitorVisualization::getName).getContent();
    }

    /**
     * Each metric becomes an item whose key and name are both the metric, with unit percent, and
     * every visualization is named my view; passing no metrics gives an empty item list.
     */
    private static MonitorVisualizationParam param(String location, MonitorItemType type, String... metrics) {
        MonitorVisualizationParam param = new MonitorVisualizationParam();
        param.setLocation(location);
        param.setType(type);
        param.setName("my view");
        param.setMetricItems(Arrays.stream(metrics).map(metric -> {
            MetricItemMeta item = new MetricItemMeta();
            item.setKey(metric);
            item.setName(metric);
            item.setUnit("percent");
            return item;
        }).toList());
        return param;
    }

    @Test
    void queryByLocationTypeAndRawOrLocalizedName() {
        // This group has the raw name cpu_raw plus the name key group.cpu.name, and the queries
        // below return and match it by the text that key gives under the current locale.
        group("host_metrics", "cpu", MonitorItemType.DEFAULT, 1, "cpu_raw", "group.cpu.name");
        group("ob", "g1", MonitorItemType.CUSTOM, 1, "100%_done", null);
        group("ob", "g2", MonitorItemType.CUSTOM, 1, "100a_done", null);

        LocaleContextHolder.setLocale(Locale.ENGLISH);
        assertThat(query("host_metrics", null, null)).containsExactly("Processor load");
        assertThat(query(null, MonitorItemType.CUSTOM, null)).containsExactlyInAnyOrder("100%_done", "100a_done");
        // The lowercase search processor still finds Processor load, so the name match ignores
        // case.
        assertThat(query(null, null, "processor")).containsExactly("Processor load");
        // As with metric search, % and _ are literal here, so only 100%_done matches.
        assertThat(query(null, null, "0%_")).containsExactly("100%_done");
        assertThat(query("ob", null, "a_d")).containsExactly("100a_done");
        // The filters combine: done matches only CUSTOM groups, so the DEFAULT filter leaves
        // nothing.
        assertThat(query(null, MonitorItemType.DEFAULT, "done")).isEmpty();
        LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);
        // Under the Chinese locale, the same group is searched and returned by its Chinese name.
        assertThat(query(null, null, "\u5904\u7406\u5668")).containsExactly("\u5904\u7406\u5668\u8d1f\u8f7d");
    }

    @Test
    void createUpdateAndDeleteCustomVisualizations() {
        // The class gives the HOST scope, and creating a visualization at a location with no class
        // fails with not found.
        metricClass("host_metrics", MetricScope.HOST);
        Long defaultGroupId = group("host_metrics", "cpu", MonitorItemType.DEFAULT, 1, "cpu", null).getId();

        MonitorVisualization created = visualizationService.createMonitorVisualization(
                param("host_metrics", MonitorItemType.CUSTOM, "cpu_util", "load1"));
        assertThat(created.getMetricItems()).extracting(MetricItemMeta::getKey).containsExactly("cpu_util", "load1");
        String groupKey = metricGroupRepository.findById(created.getId()).orElseThrow().getKey();
        // Custom groups get a generated key with this prefix instead of one taken from the param.
        assertThat(groupKey).startsWith("custom_group_");
        List<MetricMetaEntity> metas = metricMetaRepository.findByGroupNameAndClassName(groupKey, "host_metrics");
        // App and version target both come from the class's HOST scope, since the param sets
        // neither.
        assertThat(metas).extracting(MetricMetaEntity::getApp).containsOnly("HOST");
        assertThat(metas).extracting(MetricMetaEntity::getVersionTarget).containsOnly(VersionTarget.HOST);
        // the dimension missing from the param is the class default
        assertThat(metas).extracting(MetricMetaEntity::getDimension).containsOnly(MetricDimension.EMPTY);

        // Only CUSTOM visualizations can be created.
        assertThatThrownBy(() -> visualizationService.createMonitorVisualization(
                param("host_metrics", MonitorItemType.DEFAULT, "cpu_util"))).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> visualizationService.createMonitorVisualization(
                param("nowhere", MonitorItemType.CUSTOM, "cpu_util"))).isInstanceOf(NotFoundException.class);
        long groups = metricGroupRepository.count();
        // An empty metric list is refused before any group is saved, which the unchanged group
        // count below confirms.
        assertThatThrownBy(() -> visualizationService.createMonitorVisualization(
                param("host_metrics", MonitorItemType.CUSTOM))).hasMessage("Metric items are empty");
        assertThat(metricGroupRepository.count()).isEqualTo(groups);

        MonitorVisualizationParam update = param("host_metrics", MonitorItemType.CUSTOM, "mem_used");
        update.setId(created.getId());
        MonitorVisualization updated = visualizationService.updateMonitorVisualization(update);
        // Updating deletes the old group and its metas, so the old id no longer exists.
        assertThat(metricGroupRepository.findById(created.getId())).isEmpty();
        assertThat(metricMetaRepository.findByGroupName(groupKey)).isEmpty();
        // A new group with the updated name replaces the old one.
        assertThat(query("host_metrics", MonitorItemType.CUSTOM, null)).containsExactly("my view");

        // A DEFAULT group cannot be deleted.
        assertThatThrownBy(() -> visualizationService.deleteMonitorVisualizations(defaultGroupId))
                .isInstanceOf(IllegalArgumentException.class);
        visualizationService.deleteMonitorVisualizations(updated.getId());
        // Deleting the custom group also removes its metas, leaving the default group with none.
        assertThat(metricGroupRepository.findAll()).extracting(g -> g.getId()).containsExactly(defaultGroupId);
        assertThat(metricMetaRepository.findAll()).isEmpty();
        assertThatThrownBy(() -> visualizationService.deleteMonitorVisualizations(updated.getId()))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void relatedVisualizationsAreCustomGroupsWithTheirMetas() {
        metricClass("host_metrics", MetricScope.HOST);
        // The DEFAULT group also holds cpu_util but is not reported as related.
        group("host_metrics", "cpu", MonitorItemType.DEFAULT, 1, "cpu", null);
        meta("host_metrics", "cpu", "cpu_util", VersionTarget.HOST, null, null, null);
        MonitorVisualization custom = visualizationService.createMonitorVisualization(
                param("host_metrics", MonitorItemType.CUSTOM, "cpu_util", "load1"));
        // This second custom group holds only load1, so it does not count for cpu_util.
        visualizationService.createMonitorVisualization(param("host_metrics", MonitorItemType.CUSTOM, "load1"));

        List<RelatedVisualization> related = monitorVisualizationService.queryRelatedVisualizationsByMetric("cpu_util");
        assertThat(related).extracting(RelatedVisualization::getId).containsExactly(custom.getId());
        // The related group lists all its metas, not only the one matching the metric.
        assertThat(related.get(0).getRelatedVisualizationMetas()).extracting(RelatedVisualizationMeta::getKey)
                .containsExactlyInAnyOrder("cpu_util", "load1");
        // Unlike the relation result in the metric item tests, no match gives an empty list here,
        // not null.
        assertThat(monitorVisualizationService.queryRelatedVisualizationsByMetric("nothing"))
                .isEqualTo(Collections.emptyList());
    }
}
