/*
 * Checks the metric item service against a real database: filtered paging queries, creation
 * together with its metric meta and alarm metric rows, expression and relation checks, updates,
 * expression templates and cascading deletion. Before each test, clean empties every table the
 * tests write and seeds three collect items, two HOST and one TENANT, which the expression and
 * dimension checks resolve against. The helper item saves rows straight through the repository and
 * skips the service's checks, so it can build DEFAULT items or null modes. The helper create goes
 * through the service, so its rows also get meta and alarm metric rows.
 */
package com.veldevel.ocp.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmDetectRuleEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmDetectRuleRepository;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmMetricEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmMetricRepository;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRuleEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRuleRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricExprTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricExprTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.monitor.MonitorMetricItemService;
import com.veldevel.ocp.monitor.impl.MetricCatalogueTestBase;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.param.CreateMetricItemParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.param.UpdateMetricItemParam;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.PageRequest;

/**
 * The jdbcTemplate, metricMetaRepository and metricGroupRepository fields and the group and meta
 * helpers used here are not declared in this class, so they come from MetricCatalogueTestBase.
 */
class MonitorMetricItemServiceImplTest extends MetricCatalogueTestBase {

    /**
     * Creates, updates and deletes are called on this implementation bean, while queries and
     * checks go through the interface bean declared below.
     */
    @Autowired
    private MonitorMetricItemServiceImpl itemService;
    @Autowired
    private MonitorMetricItemService service;
    @Autowired
    private MonitorMetricItemRepository itemRepository;
    @Autowired
    private MonitorCollectItemRepository collectItemRepository;
    @Autowired
    private MonitorMetricExprTemplateRepository templateRepository;
    @Autowired
    private AlarmMetricRepository alarmMetricRepository;
    @Autowired
    private AlarmDetectRuleRepository detectRuleRepository;
    @Autowired
    private AlarmRuleRepository alarmRuleRepository;

    @BeforeEach
    void clean() {
        // Emptying every table first means counts such as itemRepository.count() in the tests
        // depend only on rows the test itself adds.
        for (String table : new String[] {"monitor_metric_item", "monitor_collect_item", "monitor_metric_expr_template",
                "alarm_metric", "alarm_detect_rule", "alarm_rule"}) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        // cpu_usage and load1 share the HOST dimension and tenant_qps is TENANT, so an expression
        // mixing cpu_usage with tenant_qps has two dimensions and fails the uniqueness check.
        collectItem("cpu_usage", MonitorItemDimension.HOST);
        collectItem("load1", MonitorItemDimension.HOST);
        collectItem("tenant_qps", MonitorItemDimension.TENANT);
    }

    @AfterEach
    void resetLocale() {
        // A test that sets the locale would otherwise leave it in place for the tests that follow.
        LocaleContextHolder.resetLocaleContext();
    }

    private void collectItem(String name, MonitorItemDimension dimension) {
        MonitorCollectItemEntity entity = new MonitorCollectItemEntity();
        entity.setName(name);
        // The interval takes whichever constant the enum declares first.
        entity.setCollectInterval(CollectInterval.values()[0]);
        entity.setType(MonitorItemType.DEFAULT);
        entity.setDimension(dimension);
        collectItemRepository.save(entity);
    }

    /**
     * Every row gets the expression cpu_usage, which the update test reads back to confirm that
     * rejected updates left the row unchanged.
     */
    private MonitorMetricItemEntity item(String metric, MonitorItemType type, MonitorItemDimension dimension,
            MetricItemExprMode mode) {
        MonitorMetricItemEntity entity = new MonitorMetricItemEntity();
        entity.setMetric(metric);
        entity.setExpr("cpu_usage");
        entity.setType(type);
        entity.setDimension(dimension);
        entity.setExprMode(mode);
        return itemRepository.save(entity);
    }

    private MonitorMetricItem create(String metric, MonitorItemType type, MonitorItemDimension dimension) {
        CreateMetricItemParam param = new CreateMetricItemParam();
        param.setMetric(metric);
        param.setType(type);
        param.setExpr("avg(cpu_usage{@LABELS}) by (@GBLABELS)");
        param.setCollectItems(List.of("cpu_usage"));
        param.setDimension(dimension);
        param.setExprMode(MetricItemExprMode.TEMPLATE);
        return itemService.createMetricItem(param);
    }

    private void detectRule(String alarmType, String expression) {
        AlarmDetectRuleEntity entity = new AlarmDetectRuleEntity();
        entity.setAlarmType(alarmType);
        entity.setExpression(expression);
        detectRuleRepository.save(entity);
    }

    private void alarmRule(String alarmType) {
        AlarmRuleEntity entity = new AlarmRuleEntity();
        entity.setAlarmType(alarmType);
        alarmRuleRepository.save(entity);
    }

    /**
     * Returns the metric names from the first page of at most ten rows.
     */
    private List<String> query(QueryMetricItemsParam param) {
        return service.queryMonitorMetricItems(param, PageRequest.of(0, 10)).map(MonitorMetricItem::getMetric)
                .getContent();
    }

    /**
     * Every update switches the mode to PROMQL and sets the unit to ratio, so a test can see these
     * fields change on success.
     */
    private static UpdateMetricItemParam update(String metric, String expr, String description) {
        UpdateMetricItemParam param = new UpdateMetricItemParam();
        param.setMetric(metric);
        param.setExpr(expr);
        param.setExprMode(MetricItemExprMode.PROMQL);
        param.setUnit("ratio");
        param.setDescription(description);
        return param;
    }

    @Test
    void queryByMetricSubstringModesTypeAndDimensions() {
        item("cpu_util", MonitorItemType.CUSTOM, MonitorItemDimension.HOST, MetricItemExprMode.PROMQL);
        item("100%_done", MonitorItemType.CUSTOM, MonitorItemDimension.TENANT, MetricItemExprMode.TEMPLATE);
        // A null expression mode is allowed here because the repository save skips the service.
        item("100a_done", MonitorItemType.DEFAULT, MonitorItemDimension.HOST, null);

        assertThat(query(new QueryMetricItemsParam())).hasSize(3);
        // The search text 0%_ matches only 100%_done and not 100a_done, so % and _ are matched as
        // literal characters, not as SQL wildcards.
        assertThat(query(QueryMetricItemsParam.builder().metric("0%_").build())).containsExactly("100%_done");
        assertThat(query(QueryMetricItemsParam.builder().metric("done").build())).hasSize(2);
        // Only cpu_util is PROMQL; 100a_done has a null mode and is left out.
        assertThat(query(QueryMetricItemsParam.builder().exprModeList(List.of(MetricItemExprMode.PROMQL)).build()))
                .containsExactly("cpu_util");
        assertThat(query(QueryMetricItemsParam.builder().type(MonitorItemType.DEFAULT).build()))
                .containsExactly("100a_done");
        // The filters are combined: done matches 100%_done and 100a_done, CUSTOM keeps only
        // 100%_done, and its TENANT dimension is in the list.
        assertThat(query(QueryMetricItemsParam.builder().metric("done").type(MonitorItemType.CUSTOM)
                .dimensionList(List.of(MonitorItemDimension.TENANT, MonitorItemDimension.CLUSTER)).build()))
                .containsExactly("100%_done");
    }

    @Test
    void createSavesItemAlarmMetaAndAlarmMetric() {
        MonitorMetricItem created = create("my_qps", MonitorItemType.CUSTOM, MonitorItemDimension.TENANT);
        // The param never sets a unit, and the result comes back as an empty unit rather than
        // null.
        assertThat(created.getUnit()).isEmpty();
        assertThat(created.getGmtCreate()).isNotNull();
        assertThat(itemRepository.findByMetric("my_qps").orElseThrow().getExprMode())
                .isEqualTo(MetricItemExprMode.TEMPLATE);
        create("my_cpu", MonitorItemType.CUSTOM, MonitorItemDimension.HOST);

        // For a TENANT item, the meta goes in class and group alarm, with tenant and server
        // labels, app OCEANBASE, alarms and default display on, and interval 1.
        MetricMetaEntity meta = metricMetaRepository.findByKey("my_qps").get(0);
        assertThat(meta).extracting(MetricMetaEntity::getClassName, MetricMetaEntity::getGroupName,
                MetricMetaEntity::getLabels, MetricMetaEntity::getApp, MetricMetaEntity::isAlarmEnabled,
                MetricMetaEntity::isDisplayByDefault, MetricMetaEntity::getInterval)
                .containsExactly("alarm", "alarm", "tenant_name,ob_tenant_id,svr_ip", "OCEANBASE", true, true, 1L);
        // The HOST item my_cpu gets app OCP instead of OCEANBASE.
        assertThat(metricMetaRepository.findByKey("my_cpu").get(0).getApp()).isEqualTo("OCP");
        // Each created item gets one alarm metric that points at its meta id; the app type and
        // scope follow the item's dimension.
        assertThat(alarmMetricRepository.findAll()).extracting(AlarmMetricEntity::getName,
                AlarmMetricEntity::getMetricMetaId, AlarmMetricEntity::getAppType, AlarmMetricEntity::getScope)
                .containsExactlyInAnyOrder(
                        tuple("my_qps", meta.getId(), OcpAppType.OCEANBASE, OcpAlarmScope.TENANT),
                        tuple("my_cpu", metricMetaRepository.findByKey("my_cpu").get(0).getId(), OcpAppType.OCP,
                                OcpAlarmScope.HOST));

        // The service refuses to create an item of DEFAULT type.
        assertThatThrownBy(() -> create("def", MonitorItemType.DEFAULT, MonitorItemDimension.HOST))
                .isInstanceOf(IllegalArgumentException.class).extracting("errorCode")
                .isEqualTo(ErrorCodes.CHANGE_DEFAULT_MONITOR_ITEM_ERROR);
        // Creating an item whose metric name already exists is rejected as a duplicate.
        assertThatThrownBy(() -> create("my_cpu", MonitorItemType.CUSTOM, MonitorItemDimension.HOST))
                .isInstanceOf(IllegalArgumentException.class).extracting("errorCode")
                .isEqualTo(ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED);
        // Neither refused create left an item or an alarm metric behind.
        assertThat(itemRepository.count()).isEqualTo(2);
        assertThat(alarmMetricRepository.count()).isEqualTo(2);
    }

    @Test
    void checkExprRejectsEmptyAndFailsWithReasons() {
        // An empty expression throws, while every other bad expression below returns a result with
        // a failure reason.
        assertThatThrownBy(() -> service.checkMetricExpr("")).isInstanceOf(IllegalArgumentException.class);
        // The unclosed parenthesis makes parsing fail.
        assertThat(service.checkMetricExpr("sum(cpu_usage").isSuccess()).isFalse();
        // An expression made of constants names no collect item at all.
        assertThat(service.checkMetricExpr("1 + 2").getFailedReason()).startsWith("Cannot extract collect items");
        // The reason lists every name found, in the order it appears, both known and unknown.
        assertThat(service.checkMetricExpr("cpu_usage + nothing").getFailedReason())
                .isEqualTo("Some collect items are unknown, collect items are: [cpu_usage, nothing]");
        CheckMetricItemExprResult mixed = service.checkMetricExpr("cpu_usage / tenant_qps");
        assertThat(mixed.isSuccess()).isFalse();
        // The failure also leaves the result's dimension unset.
        assertThat(mixed.getFailedReason()).startsWith("Dimensions are not unique");
        assertThat(mixed.getDimension()).isNull();
    }

    @Test
    void checkExprGivesDimensionAndCollectItems() {
        // The placeholders @LABELS, @INTERVAL and @GBLABELS parse alongside a real label matcher,
        // and cpu_usage appears twice.
        CheckMetricItemExprResult result = service.checkMetricExpr(
                "sum(rate(cpu_usage{@LABELS}[@INTERVAL])) by (@GBLABELS) / load1{a=\"1\",@LABELS} + cpu_usage");
        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getDimension()).isEqualTo(MonitorItemDimension.HOST);
        // Repeated collect items are listed once, in the order they first appear.
        assertThat(result.getCollectItems()).containsExactly("cpu_usage", "load1");
    }

    @Test
    void relationsAreCustomVisualizationsAndDetectRulesSelectingTheMetric() {
        // Only the CUSTOM group counts as a related visualization; the DEFAULT group holding the
        // same metric is left out.
        Long groupId = group("host_metrics", "custom_g", MonitorItemType.CUSTOM, 1, "View", null).getId();
        meta("host_metrics", "custom_g", "my_cpu", null, null, null, null);
        group("host_metrics", "default_g", MonitorItemType.DEFAULT, 1, "Default", null);
        meta("host_metrics", "default_g", "my_cpu", null, null, null, null);
        detectRule("cpu_high", "avg(my_cpu) by (svr_ip) > 90");
        // my_cpu_total contains the text my_cpu, but the rule does not count, because a parsed
        // expression is matched on the metric names it selects and not by substring.
        detectRule("cpu_total_high", "my_cpu_total > 90");
        detectRule("broken", "my_cpu >");

        CheckMetricItemRelationResult result = service.checkMetricItemRelations("my_cpu");
        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getRelatedVisualizations()).extracting(CheckMetricItemRelationResult.RelatedVisualization::getId)
                .containsExactly(groupId);
        // an expression that does not parse counts on the text match alone
        assertThat(result.getRelatedAlarms()).extracting(CheckMetricItemRelationResult.RelatedAlarm::getAlarmType)
                .containsExactlyInAnyOrder("cpu_high", "broken");
        CheckMetricItemRelationResult none = service.checkMetricItemRelations("unused");
        // With no relations, both lists are null, not empty.
        assertThat(none.getRelatedVisualizations()).isNull();
        assertThat(none.getRelatedAlarms()).isNull();
    }

    @Test
    void updateOnlyCustomItemsWithGoodExpressionsKeepingTheDimensionWhileUsed() {
        item("def", MonitorItemType.DEFAULT, MonitorItemDimension.HOST, null);
        item("used", MonitorItemType.CUSTOM, MonitorItemDimension.HOST, MetricItemExprMode.TEMPLATE);
        item("free", MonitorItemType.CUSTOM, MonitorItemDimension.HOST, MetricItemExprMode.TEMPLATE);
        // The detect rule selects used, so that item counts as in use, while free has no rule.
        detectRule("used_high", "used > 1");

        // A DEFAULT item is reported as not found instead of being updated.
        assertThatThrownBy(() -> itemService.updateMetricItem(update("def", "load1", null)))
                .isInstanceOf(NotFoundException.class);
        // An expression whose collect item is unknown is rejected.
        assertThatThrownBy(() -> itemService.updateMetricItem(update("used", "nothing", null)))
                .isInstanceOf(UnexpectedException.class);
        // tenant_qps would change the item from HOST to TENANT, which is refused while a detect
        // rule uses the item.
        assertThatThrownBy(() -> itemService.updateMetricItem(update("used", "tenant_qps", null)))
                .isInstanceOf(UnexpectedException.class);
        assertThat(itemRepository.findByMetric("used").orElseThrow().getExpr()).isEqualTo("cpu_usage");

        LocaleContextHolder.setLocale(Locale.ENGLISH);
        // Under the English locale, the description is stored in the English column, and this
        // result returns null as its description.
        MonitorMetricItem updated = itemService.updateMetricItem(update("used", "load1 * 2", "twice"));
        // The collect items are worked out again from the new expression, so load1 * 2 gives just
        // load1.
        assertThat(updated).extracting(MonitorMetricItem::getExpr, MonitorMetricItem::getCollectItems,
                MonitorMetricItem::getExprMode, MonitorMetricItem::getUnit, MonitorMetricItem::getDescription)
                .containsExactly("load1 * 2", List.of("load1"), MetricItemExprMode.PROMQL, "ratio", null);
        assertThat(itemRepository.findByMetric("used").orElseThrow().getDescriptionEn()).isEqualTo("twice");
        LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);
        // Under the Chinese locale, the result returns the description text that was passed in.
        assertThat(itemService.updateMetricItem(update("used", "load1", "\u4e24\u500d")).getDescription())
                .isEqualTo("\u4e24\u500d");

        // free is not used by any rule, so its dimension may follow the new expression to TENANT.
        assertThat(itemService.updateMetricItem(update("free", "tenant_qps", null)).getDimension())
                .isEqualTo(MonitorItemDimension.TENANT);
    }

    @Test
    void exprTemplatesOfAFeatureAreFilledWithTheCollectItem() {
        // Both templates are stored under GAUGE; only @COLLECTITEM gets filled in, and the other
        // placeholders stay as they are.
        for (String template : new String[] {"avg(@COLLECTITEM{@LABELS}) by (@GBLABELS)", "max(@COLLECTITEM)"}) {
            MonitorMetricExprTemplateEntity entity = new MonitorMetricExprTemplateEntity();
            entity.setFeature(CollectItemFeature.GAUGE);
            entity.setTemplate(template);
            templateRepository.save(entity);
        }
        assertThat(service.queryMonitorExprTemplates("load1", CollectItemFeature.GAUGE))
                .containsExactly("avg(load1{@LABELS}) by (@GBLABELS)", "max(load1)");
        // No template is stored under COUNTER, so the result is empty.
        assertThat(service.queryMonitorExprTemplates("load1", CollectItemFeature.COUNTER)).isEmpty();
    }

    @Test
    void deleteRemovesItemVisualizationsAlarmRulesAndAlarmMetric() {
        item("def", MonitorItemType.DEFAULT, MonitorItemDimension.HOST, null);
        // my_cpu is made through the service, so it also has its alarm meta and alarm metric,
        // which the delete must remove.
        create("my_cpu", MonitorItemType.CUSTOM, MonitorItemDimension.HOST);
        // only_g holds only my_cpu, while shared_g holds my_cpu and load1, so deleting the metric
        // should empty one group and not the other.
        Long onlyGroup = group("host_metrics", "only_g", MonitorItemType.CUSTOM, 1, "Only", null).getId();
        meta("host_metrics", "only_g", "my_cpu", null, null, null, null);
        Long sharedGroup = group("host_metrics", "shared_g", MonitorItemType.CUSTOM, 2, "Shared", null).getId();
        meta("host_metrics", "shared_g", "my_cpu", null, null, null, null);
        meta("host_metrics", "shared_g", "load1", null, null, null, null);
        detectRule("cpu_high", "my_cpu > 90");
        // Two alarm rules share the type of the detect rule that selects my_cpu, and one rule of
        // another type should survive.
        alarmRule("cpu_high");
        alarmRule("cpu_high");
        alarmRule("other");

        // This is the JDK IllegalArgumentException, not the core one this class imports, and the
        // DEFAULT item stays in place.
        assertThatThrownBy(() -> itemService.deleteByMetric("def")).isInstanceOf(java.lang.IllegalArgumentException.class);
        assertThat(itemRepository.findByMetric("def")).isPresent();

        itemService.deleteByMetric("my_cpu");
        assertThat(itemRepository.findAll()).extracting(MonitorMetricItemEntity::getMetric).containsExactly("def");
        // Every meta keyed my_cpu is gone, including the alarm meta made at creation, and only
        // load1's meta in the shared group is left.
        assertThat(metricMetaRepository.findAll()).extracting(MetricMetaEntity::getKey).containsExactly("load1");
        // The group left empty is deleted, while the shared group still holds load1 and is kept.
        assertThat(metricGroupRepository.findAll()).extracting(g -> g.getId()).containsExactly(sharedGroup)
                .doesNotContain(onlyGroup);
        // Both rules of type cpu_high are removed, because their detect rule selects my_cpu.
        assertThat(alarmRuleRepository.findAll()).extracting(AlarmRuleEntity::getAlarmType).containsExactly("other");
        assertThat(alarmMetricRepository.count()).isZero();
        // Deleting the same metric a second time finds nothing.
        assertThatThrownBy(() -> itemService.deleteByMetric("my_cpu")).isInstanceOf(NotFoundException.class);
    }
}
