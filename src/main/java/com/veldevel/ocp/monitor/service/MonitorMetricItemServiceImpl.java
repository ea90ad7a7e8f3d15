/*
 * Manages user-defined monitor metric items, which are named query expressions over collect items,
 * and keeps related alarm and visualization records in step with them. Creating an item also saves
 * an alarm metric meta and registers an alarm metric for it. Updating an item first re-validates
 * its expression with the same parser check that callers can invoke directly. Deleting an item
 * removes its visualization metas, alarm rules and alarm metadata in the same transaction. Private
 * helpers map between entities and models and derive alarm labels, app type and scope from the
 * item's dimension.
 */
package com.veldevel.ocp.monitor.service;

import static com.veldevel.ocp.core.i18n.ErrorCodes.CHANGE_DEFAULT_MONITOR_ITEM_ERROR;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.alarm.IOcpAlarmDetectRuleService;
import com.veldevel.ocp.alarm.IOcpAlarmMetaService;
import com.veldevel.ocp.alarm.IOcpAlarmRuleService;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricExprTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.MonitorCollectItemService;
import com.veldevel.ocp.monitor.MonitorMetricItemService;
import com.veldevel.ocp.monitor.MonitorVisualizationService;
import com.veldevel.ocp.monitor.calculate.OcpPrometheusAstNode;
import com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParser;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusParsedInfo;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusQueryMeta;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.param.CreateMetricItemParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.param.UpdateMetricItemParam;
import com.veldevel.ocp.monitor.util.MetricExprUtils;

import jakarta.persistence.criteria.Predicate;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose public write methods run in transactions that roll back on any
 * exception, so the item row and its cascaded alarm or visualization changes commit or fail
 * together.
 */
@Slf4j
@Service
public class MonitorMetricItemServiceImpl implements MonitorMetricItemService {

    @Autowired
    private MonitorMetricItemRepository monitorMetricItemRepository;

    @Autowired
    private MonitorMetricExprTemplateRepository monitorMetricExprTemplateRepository;

    @Autowired
    private MetricMetaRepository metricMetaRepository;

    @Autowired
    private MetricGroupRepository metricGroupRepository;

    @Autowired
    private MonitorCollectItemService monitorCollectItemService;

    @Autowired
    private IOcpAlarmMetaService ocpAlarmMetaService;

    @Autowired
    private IOcpAlarmRuleService ocpAlarmRuleService;

    @Autowired
    private MonitorVisualizationService monitorVisualizationService;

    @Autowired
    private IOcpAlarmDetectRuleService ocpAlarmDetectRuleService;

    @Autowired
    private MetricMetaService metricMetaService;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Used as both class name and group name of every alarm metric meta this service saves.
     */
    private static final String METRIC_CLASS_GROUP_ALARM = "alarm";

    /**
     * Builds a criteria filter from whichever query fields are set, runs one paged query, and
     * converts each entity with mapToModel, keeping the page's size and totals.
     */
    @Override
    public Page<MonitorMetricItem> queryMonitorMetricItems(QueryMetricItemsParam param, Pageable pageable) {
        Specification<MonitorMetricItemEntity> spec =
                buildQueryMetricItemSpec(param.getMetric(), param.getExprModeList(), param.getType(), param.getDimensionList());
        Page<MonitorMetricItemEntity> entities = monitorMetricItemRepository.findAll(spec, pageable);
        return entities.map(this::mapToModel);
    }

    /**
     * Each non-empty argument adds one predicate, and the predicates are ANDed together; null or
     * empty arguments add nothing.
     */
    private Specification<MonitorMetricItemEntity> buildQueryMetricItemSpec(
            String metric, List<MetricItemExprMode> exprModeList, MonitorItemType type, List<MonitorItemDimension> dimensionList) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            // Substring match on the metric name; the backslash passed as escape character lets
            // wildcards escaped by SqlUtils match literally instead of acting as patterns.
            if (StringUtils.isNotEmpty(metric)) {
                predicatesList.add(criteriaBuilder.like(root.get("metric"),
                        "%" + SqlUtils.escapeWildcards(metric) + "%", '\\'));
            }
            if (!CollectionUtils.isEmpty(exprModeList)) {
                predicatesList.add(root.get("exprMode").in(exprModeList));
            }
            if (type != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("type"), type));
            }
            if (!CollectionUtils.isEmpty(dimensionList)) {
                predicatesList.add(root.get("dimension").in(dimensionList));
            }
            Predicate[] predicates = new Predicate[predicatesList.size()];

            // With no predicates a conjunction (always true) is returned, so an empty query
            // matches every item.
            return predicatesList.isEmpty() ? criteriaBuilder.conjunction() : criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    /**
     * Creates a custom metric item and its alarm metadata in one transaction; the item is saved
     * first because createCascadeAlarm reads the saved entity's metric, unit, dimension and
     * description.
     */
    @Transactional(rollbackFor = Exception.class)
    public MonitorMetricItem createMetricItem(CreateMetricItemParam param) {
        String metric = param.getMetric();
        // Only CUSTOM items may be created here; any other type is rejected with the default-item
        // error code.
        illegalArgs(MonitorItemType.CUSTOM == param.getType(), CHANGE_DEFAULT_MONITOR_ITEM_ERROR, "metricItem",
                metric);
        // Metric names must be unique across all types, so a name already used by a default item
        // is rejected as a duplicate too.
        illegalArgs(!monitorMetricItemRepository.findByMetric(metric).isPresent(),
                COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED, "metricItem", metric);

        MonitorMetricItemEntity entity = monitorMetricItemRepository.save(mapToEntity(param));
        createCascadeAlarm(entity);
        log.info("Created metric item, metric = {}", metric);
        return mapToModel(entity);
    }

    /**
     * Saves the alarm metric meta, then registers an alarm metric that points at the saved meta's
     * id; app type is parsed back from the string stored on the meta, and scope comes from that
     * app type plus the item's dimension.
     */
    private OcpAlarmMetricMeta createCascadeAlarm(MonitorMetricItemEntity entity) {
        MetricMetaEntity meta = saveAlarmMetricMeta(entity);
        OcpNewAlarmMetric param = new OcpNewAlarmMetric();
        param.setMetricMetaId(meta.getId());
        OcpAppType appType = OcpAppType.fromValue(meta.getApp());
        param.setAppType(appType);
        param.setScope(getAlarmScope(appType, entity.getDimension()));
        return ocpAlarmMetaService.createAlarmMetric(param);

    }

    /**
     * The dimension must be HOST, CLUSTER, TENANT or OBPROXY, because the app type derived from it
     * is stored as a string with toString.
     */
    private MetricMetaEntity saveAlarmMetricMeta(MonitorMetricItemEntity monitorMetricItemEntity) {
        MetricMetaEntity entity = new MetricMetaEntity();
        entity.setClassName(METRIC_CLASS_GROUP_ALARM);
        entity.setGroupName(METRIC_CLASS_GROUP_ALARM);
        // The metric name is the key and also both display names, so deleteByMetric can later
        // remove this meta by the metric name alone.
        entity.setKey(monitorMetricItemEntity.getMetric());
        entity.setName(entity.getKey());
        entity.setNameEn(entity.getKey());
        entity.setAlarmEnabled(true);
        entity.setIsBuiltIn(true);
        entity.setUnit(monitorMetricItemEntity.getUnit());
        entity.setLabels(getLabels(monitorMetricItemEntity.getDimension()));
        entity.setDisplayByDefault(true);
        OcpAppType alarmAppType = getAlarmAppType(monitorMetricItemEntity.getDimension());
        entity.setApp(alarmAppType.toString());
        entity.setInterval(1L);
        entity.setDescription(monitorMetricItemEntity.getDescription());
        // Alarm labels are kept in the labels string, so the meta itself carries the EMPTY
        // dimension.
        entity.setDimension(MetricDimension.EMPTY);
        entity.setVersionTarget(VersionTarget.OBCLUSTER);
        return metricMetaRepository.save(entity);
    }

    /**
     * Validates an expression without throwing for bad input: every failure, including parser
     * exceptions, comes back as a failed result with a message.
     */
    @Override
    public CheckMetricItemExprResult checkMetricExpr(String expr) {
        illegalArgs(StringUtils.isNotEmpty(expr), COMMON_ILLEGAL_ARGUMENT, expr);
        // The expression is passed through MetricExprUtils before parsing, and failure messages
        // report this filled form.
        expr = MetricExprUtils.getSimpleFilledExpression(expr);
        CheckMetricItemExprResult response = new CheckMetricItemExprResult();
        OcpPrometheusQlParser ocpPrometheusQlParser = new OcpPrometheusQlParser(new StringReader(expr));
        try {
            OcpPrometheusAstNode parseTree = ocpPrometheusQlParser.parse();
            OcpPrometheusParsedInfo info = new OcpPrometheusParsedInfo(expr);
            OcpPrometheusParsedInfo parsedInfo = parseTree.parseTree(info);

            if (CollectionUtils.isEmpty(parsedInfo.getCollectItems())) {
                response.setFailed("Cannot extract collect items, expression = " + expr);
                return response;
            }

            // Metric names referenced by the expression, deduplicated with nulls dropped; an
            // expression that reads the same collect item twice counts it once.
            List<String> collectItems = parsedInfo.getCollectItems().stream()
                    .map(OcpPrometheusQueryMeta::getMetric)
                    .distinct()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            List<MonitorCollectItem> monitorCollectItems =
                    monitorCollectItemService.queryMonitorCollectItems(collectItems);
            // Every name must resolve to a known collect item: if the expression uses "a" and "b"
            // but only "a" is found, the sizes 2 and 1 differ and the check fails.
            if (CollectionUtils.isEmpty(monitorCollectItems) || collectItems.size() != monitorCollectItems.size()) {
                response.setFailed("Some collect items are unknown, collect items are: "
                        + StringUtils.join(new Object[] {collectItems}));
                return response;
            }

            // All referenced collect items must share exactly one non-null dimension; for example,
            // a HOST item mixed with a TENANT item fails as not unique.
            List<MonitorItemDimension> dimensionList = monitorCollectItems.stream()
                    .map(MonitorCollectItem::getDimension)
                    .distinct()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimensionList)) {
                response.setFailed("Cannot extract dimension, expression = " + expr);
            } else if (dimensionList.size() > 1) {
                response.setFailed("Dimensions are not unique, dimensions are: " + dimensionList);
            } else {
                response.setDimension(CollectionUtils.isEmpty(dimensionList) ? null : dimensionList.get(0));
                response.setCollectItems(collectItems);
            }
        } catch (Throwable e) {
            log.warn("Metric expression check failed. reason = {}", e.getMessage());
            response.setFailed(e.getMessage());
        }
        return response;
    }

    /**
     * Gathers visualizations and alarm rules that use the metric; a list stays unset when nothing
     * is related, and a lookup exception turns into a failed result.
     */
    @Override
    public CheckMetricItemRelationResult checkMetricItemRelations(String metric) {
        CheckMetricItemRelationResult response = new CheckMetricItemRelationResult();
        try {
            List<CheckMetricItemRelationResult.RelatedVisualization> relatedVisualizations =
                    monitorVisualizationService.queryRelatedVisualizationsByMetric(metric);
            if (!CollectionUtils.isEmpty(relatedVisualizations)) {
                response.setRelatedVisualizations(relatedVisualizations);
            }
            List<CheckMetricItemRelationResult.RelatedAlarm> relatedAlarms =
                    ocpAlarmDetectRuleService.queryRelatedAlarmRulesByMetric(metric);
            if (!CollectionUtils.isEmpty(relatedAlarms)) {
                response.setRelatedAlarms(relatedAlarms);
            }
        } catch (Exception e) {
            log.error("Check metric item relations failed.", e);
            response.setFailed(e.getMessage());
        }
        return response;
    }

    /**
     * Order matters: the expression is checked first, then only a CUSTOM item is looked up, then
     * relations are checked, so default items or unknown metrics fail with not found before
     * anything changes.
     */
    @Transactional(rollbackFor = Exception.class)
    public MonitorMetricItem updateMetricItem(UpdateMetricItemParam param) {
        CheckMetricItemExprResult checkMetricItemExprResult = this.checkMetricExpr(param.getExpr());
        unExpected(checkMetricItemExprResult.isSuccess(),
                "Update metric items, check expression error, expression = " + param.getExpr(),
                checkMetricItemExprResult);
        MonitorMetricItemEntity entity = findCustomMetricItemByMetric(param.getMetric());

        CheckMetricItemRelationResult checkMetricItemRelationResult =
                this.checkMetricItemRelations(param.getMetric());
        unExpected(checkMetricItemRelationResult.isSuccess(), "Check metric relations failed, metric = " + param.getMetric(),
                checkMetricItemExprResult);
        // The dimension may change only while nothing uses the item; for example, a TENANT item
        // used by an alarm rule cannot be switched to an expression whose collect items are HOST.
        if (!CollectionUtils.isEmpty(checkMetricItemRelationResult.getRelatedAlarms())
                || !CollectionUtils.isEmpty(checkMetricItemRelationResult.getRelatedVisualizations())) {
            unExpected(entity.getDimension() == checkMetricItemExprResult.getDimension(),
                    "The metric item is used in alarm or visualization, can not be modified to different dimension.",
                    entity);
        }

        entity.setExpr(param.getExpr());
        // Dimension and collect items come from the expression check, not from the request, so
        // they always match the stored expression.
        entity.setDimension(checkMetricItemExprResult.getDimension());
        entity.setCollectItems(checkMetricItemExprResult.getCollectItems());
        entity.setExprMode(param.getExprMode());
        entity.setUnit(param.getUnit());
        // A non-empty description replaces only the text for the current locale: language "en"
        // writes the English field, any other language such as "zh" writes the default field, and
        // an empty description leaves both untouched.
        if (StringUtils.isNotEmpty(param.getDescription())) {
            Locale locale = LocaleContextHolder.getLocale();
            if (locale.getLanguage().contains(new Locale("en").getLanguage())) {
                entity.setDescriptionEn(param.getDescription());
            } else {
                entity.setDescription(param.getDescription());
            }
        }
        return mapToModel(monitorMetricItemRepository.save(entity));
    }

    /**
     * Default items are filtered out by type, so they are reported as not found here.
     */
    private MonitorMetricItemEntity findCustomMetricItemByMetric(String metric) {
        return monitorMetricItemRepository.findByMetricAndType(metric, MonitorItemType.CUSTOM)
                .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND, metric));
    }

    /**
     * Loads the expression templates for a collect item feature and fills in the collect item
     * name, returning an empty list when no templates exist.
     */
    @Override
    public List<String> queryMonitorExprTemplates(String collectItem, CollectItemFeature feature) {
        List<String> templates = monitorMetricExprTemplateRepository.findTemplatesByFeature(feature);
        if (CollectionUtils.isEmpty(templates)) {
            log.warn("Cannot find templates by feature, feature = {}", feature);
            return Collections.emptyList();
        }
        // templates hold @COLLECTITEM as placeholder for the collect item name
        return templates.stream()
                .map(template -> template.replace("@COLLECTITEM", collectItem)).collect(Collectors.toList());
    }

    /**
     * Finds the item whatever its type, refuses DEFAULT items, then deletes the item and
     * everything attached to it inside one rollback-on-exception transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByMetric(String metric) {
        MonitorMetricItemEntity entity = monitorMetricItemRepository.findByMetric(metric)
                .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND, metric));
        Validate.isTrue(MonitorItemType.DEFAULT != entity.getType(), "Cannot delete default metric item!");
        monitorMetricItemRepository.delete(entity);
        List<CheckMetricItemRelationResult.RelatedVisualization> relatedVisualizations =
                monitorVisualizationService.queryRelatedVisualizationsByMetric(metric);
        List<Long> toDeleteMetaIds = new ArrayList<>();
        List<Long> toDeleteGroupIds = new ArrayList<>();
        // Only visualization metas whose key equals the metric are collected; a visualization
        // group that has exactly one meta is also queued for deletion.
        if (!CollectionUtils.isEmpty(relatedVisualizations)) {
            relatedVisualizations.forEach(relatedVisualization -> {
                List<CheckMetricItemRelationResult.RelatedVisualizationMeta> visualizationMetas =
                        relatedVisualization.getRelatedVisualizationMetas();
                if (!CollectionUtils.isEmpty(visualizationMetas)) {
                    List<Long> metaIds = visualizationMetas.stream()
                            .filter(meta -> metric.equals(meta.getKey()))
                            .map(CheckMetricItemRelationResult.RelatedVisualizationMeta::getId)
                            .collect(Collectors.toList());
                    toDeleteMetaIds.addAll(metaIds);
                    if (visualizationMetas.size() == 1) {
                        toDeleteGroupIds.add(relatedVisualization.getId());
                    }
                }
            });

        }

        // Metas and groups are deleted in batches, and only when there is at least one id.
        if (!CollectionUtils.isEmpty(toDeleteMetaIds)) {
            metricMetaRepository.deleteAllByIdInBatch(toDeleteMetaIds);
        }
        if (!CollectionUtils.isEmpty(toDeleteGroupIds)) {
            metricGroupRepository.deleteAllByIdInBatch(toDeleteGroupIds);
        }
        List<CheckMetricItemRelationResult.RelatedAlarm> relatedAlarms =
                ocpAlarmDetectRuleService.queryRelatedAlarmRulesByMetric(metric);
        if (!CollectionUtils.isEmpty(relatedAlarms)) {
            // Related alarm rules are deleted by their alarm type strings.
            List<String> relatedAlarmTypes =
                    relatedAlarms.stream().map(CheckMetricItemRelationResult.RelatedAlarm::getAlarmType)
                            .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(relatedAlarmTypes)) {
                ocpAlarmRuleService.delete(relatedAlarmTypes);
            }
        }
        // Finally removes the alarm metric meta keyed by the metric name and the alarm metric
        // registered by createCascadeAlarm.
        metricMetaService.deleteAlarmMetricByKey(metric);
        ocpAlarmMetaService.deleteByMetricName(metric);

        log.info("Delete metric item, metric = {}", metric);
    }

    /**
     * Collect items are copied into a new list and left unset when empty; the description is
     * resolved for the current locale when an i18n key is set, otherwise the stored default
     * description is used.
     */
    private MonitorMetricItem mapToModel(MonitorMetricItemEntity entity) {
        MonitorMetricItem model = new MonitorMetricItem();
        model.setMetric(entity.getMetric());
        model.setExpr(entity.getExpr());
        if (!CollectionUtils.isEmpty(entity.getCollectItems())) {
            model.setCollectItems(new ArrayList<>(entity.getCollectItems()));
        }
        model.setType(entity.getType());
        model.setDimension(entity.getDimension());
        model.setExprMode(entity.getExprMode());
        if (StringUtils.isNotBlank(entity.getDescriptionI18nKey())) {
            model.setDescription(i18nFieldResolver.resolve(entity.getDescriptionI18nKey(),
                    LocaleContextHolder.getLocale()));
        } else {
            model.setDescription(entity.getDescription());
        }
        model.setUnit(entity.getUnit());
        model.setMinObVersion(entity.getMinObVersion());
        model.setMaxObVersion(entity.getMaxObVersion());
        model.setGmtCreate(entity.getGmtCreate());
        model.setGmtModified(entity.getGmtModified());
        return model;
    }

    /**
     * Builds a new entity from the create request; the metric is set only when non-empty, and a
     * null unit becomes an empty string.
     */
    private MonitorMetricItemEntity mapToEntity(CreateMetricItemParam param) {
        MonitorMetricItemEntity entity = new MonitorMetricItemEntity();
        if (StringUtils.isNotEmpty(param.getMetric())) {
            entity.setMetric(param.getMetric());
        }
        entity.setCollectItems(param.getCollectItems());
        entity.setType(param.getType());
        entity.setExpr(param.getExpr());
        entity.setDimension(param.getDimension());
        entity.setExprMode(param.getExprMode());
        entity.setUnit(param.getUnit() == null ? "" : param.getUnit());
        entity.setDescription(param.getDescription());
        return entity;
    }

    /**
     * Returns the comma-separated label names for a dimension, for example
     * "tenant_name,ob_tenant_id,svr_ip" for TENANT; null for a null or unlisted dimension.
     */
    private String getLabels(MonitorItemDimension dimension) {
        String labels = null;
        if (dimension == null) {
            return labels;
        }
        switch (dimension) {
            case HOST:
                labels = "svr_ip";
                break;
            case CLUSTER:
                labels = "ob_cluster_name,ob_cluster_id,obzone,svr_ip";
                break;
            case TENANT:
                labels = "tenant_name,ob_tenant_id,svr_ip";
                break;
            case OBPROXY:
                labels = "obproxy_cluster,obproxy_cluster_id,svr_ip";
                break;
            default:
                break;
        }
        return labels;
    }

    /**
     * Maps HOST to OCP, CLUSTER and TENANT to OCEANBASE and OBPROXY to OBPROXY; any other or null
     * dimension gives null.
     */
    private OcpAppType getAlarmAppType(MonitorItemDimension dimension) {
        OcpAppType appType = null;
        if (dimension == null) {
            return appType;
        }
        switch (dimension) {
            case HOST:
                appType = OcpAppType.OCP;
                break;
            case CLUSTER:
            case TENANT:
                appType = OcpAppType.OCEANBASE;
                break;
            case OBPROXY:
                appType = OcpAppType.OBPROXY;
                break;
            default:
                break;
        }
        return appType;
    }

    /**
     * OCP and OBPROXY alarms are host scoped; OCEANBASE alarms take CLUSTER or TENANT scope from
     * the dimension, and any other combination, or a null app type, gives a null scope.
     */
    private OcpAlarmScope getAlarmScope(OcpAppType appType, MonitorItemDimension dimension) {
        OcpAlarmScope scope = null;
        if (appType == null) {
            return scope;
        }
        switch (appType) {
            case OCP:
            case OBPROXY:
                scope = OcpAlarmScope.HOST;
                break;
            case OCEANBASE:
                if (dimension == MonitorItemDimension.CLUSTER) {
                    scope = OcpAlarmScope.CLUSTER;
                }
                if (dimension == MonitorItemDimension.TENANT) {
                    scope = OcpAlarmScope.TENANT;
                }
                break;
            default:
                break;
        }
        return scope;
    }
}
