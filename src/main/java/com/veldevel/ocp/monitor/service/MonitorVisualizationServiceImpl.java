/*
 * Manages custom monitoring visualizations, each stored as one metric group row plus one metric
 * meta row per metric item. The rows are linked by the group's generated key, which is also each
 * meta's group name, together with the class name. A query builds a JPA specification from
 * location and type, optionally adds a name match on both the raw name and the localized name,
 * pages the results and attaches each group's metas. Create accepts only the CUSTOM type and saves
 * a group and its metas under a fresh key. Update deletes and then recreates, and delete refuses
 * DEFAULT groups. A separate lookup lists the custom groups that contain a given metric key.
 */
package com.veldevel.ocp.monitor.service;

import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.MonitorVisualizationService;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MetricItemMeta;
import com.veldevel.ocp.monitor.model.metric.MonitorVisualization;
import com.veldevel.ocp.monitor.param.MonitorVisualizationParam;
import com.veldevel.ocp.monitor.param.QueryMonitorVisualizationsParam;
import com.veldevel.ocp.monitor.util.MonitorMapper;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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

@Slf4j
@Service
public class MonitorVisualizationServiceImpl implements MonitorVisualizationService {

    @Autowired
    private MetricClassRepository metricClassRepository;

    @Autowired
    private MetricGroupRepository metricGroupRepository;

    @Autowired
    private MetricMetaRepository metricMetaRepository;

    @Autowired
    private MonitorMapper monitorMapper;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Location for which metas get app "HOST" and the HOST version target; every other location
     * gets OBCLUSTER.
     */
    private static final String HOST_METRIC_CLASS = "host_metrics";

    public Page<MonitorVisualization> queryMonitorVisualizations(QueryMonitorVisualizationsParam param,
            Pageable pageable) {
        Specification<MetricGroupEntity> spec = buildQueryMonitorVisualizationsSpec(
                param.getLocation(), param.getType());
        // A localized name is not a column, so groups that match the filters so far are loaded
        // unpaged, their i18n keys are resolved in memory with the current locale, and the ids of
        // matches are ORed with a LIKE on the raw name column.
        if (StringUtils.isNotEmpty(param.getName())) {
            // ids of groups whose localized name matches, in addition to the raw name column
            List<Long> localizedNameMatches = metricGroupRepository.findAll(spec).stream()
                    .filter(entity -> StringUtils.isNotBlank(entity.getNameI18nKey()))
                    .filter(entity -> StringUtils.containsIgnoreCase(resolveMetricGroupName(entity), param.getName()))
                    .map(MetricGroupEntity::getId)
                    .collect(Collectors.toList());
            // Wildcards in the search text are escaped with a backslash, so a search for "a_b"
            // matches the literal underscore rather than any single character.
            spec = spec.and((root, query, criteriaBuilder) -> criteriaBuilder.or(
                    criteriaBuilder.like(root.get("name"), "%" + SqlUtils.escapeWildcards(param.getName()) + "%", '\\'),
                    root.get("id").in(localizedNameMatches)));
        }
        // Each group on the page then triggers its own meta query inside mapToModel.
        Page<MetricGroupEntity> entities = metricGroupRepository.findAll(spec, pageable);
        return entities.map(this::mapToModel);
    }

    @Transactional(rollbackFor = Exception.class)
    public MonitorVisualization createMonitorVisualization(MonitorVisualizationParam param) {
        // Validate.isTrue throws IllegalArgumentException for any type other than CUSTOM.
        Validate.isTrue(param.getType() == MonitorItemType.CUSTOM, "Can not create default monitor visualizations!");
        // The location must be the key of an existing metric class; otherwise NotFoundException is
        // thrown with the location as its argument.
        MetricClassEntity metricClassEntity = metricClassRepository.findByKey(param.getLocation()).orElseThrow(
                () -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND, param.getLocation()));
        // The param itself is changed here, so mapToMetaEntity later copies the same dimension
        // onto every meta.
        if (param.getDimension() == null) {
            param.setDimension(metricClassEntity.getDefaultDimension());
        }
        // One key serves as both the group key and each meta's group name, which is how delete and
        // mapToModel find the metas again.
        String uniqueGroup = generateUniqueGroup();
        MetricGroupEntity metricGroupEntity = metricGroupRepository.save(mapToGroupEntity(param, uniqueGroup));
        // An empty item list throws here after the group has been saved, and the transaction rolls
        // back on any Exception, removing that group.
        List<MetricMetaEntity> metricMetaEntities = metricMetaRepository.saveAll(mapToMetaEntity(param, uniqueGroup));
        return mapToModel(metricGroupEntity, metricMetaEntities);
    }

    @Transactional(rollbackFor = Exception.class)
    public MonitorVisualization updateMonitorVisualization(MonitorVisualizationParam param) {
        // Delete and create run in one transaction, so a failed create restores the old rows; the
        // recreated group gets a new id and a new key, because mapToGroupEntity sets no id.
        deleteMonitorVisualizations(param.getId());
        return createMonitorVisualization(param);
    }

    private MetricGroupEntity mapToGroupEntity(MonitorVisualizationParam param, String uniqueGroup) {
        MetricGroupEntity entity = new MetricGroupEntity();
        entity.setClassName(param.getLocation());
        entity.setType(param.getType());
        entity.setKey(uniqueGroup);
        // Every custom group and meta gets the same fixed order of 10000.
        entity.setOrder(10000);
        // The same text goes into both the English and the default columns, and no i18n key is
        // set, so the resolve methods return these raw values.
        entity.setNameEn(param.getName());
        entity.setName(param.getName());
        entity.setDescriptionEn(param.getDescription());
        entity.setDescription(param.getDescription());
        entity.setDimension(param.getDimension());
        return entity;
    }

    private List<MetricMetaEntity> mapToMetaEntity(MonitorVisualizationParam param, String uniqueGroup) {
        List<MetricItemMeta> metricItems = param.getMetricItems();
        if (CollectionUtils.isEmpty(metricItems)) {
            // An empty or null item list is rejected, so a custom group always has at least one
            // meta.
            throw new RuntimeException("Metric items are empty");
        }
        return metricItems.stream()
                .map((item) -> {
                    MetricMetaEntity entity = new MetricMetaEntity();
                    entity.setUnit(item.getUnit());
                    entity.setKey(item.getKey());
                    entity.setClassName(param.getLocation());
                    // For example, a location of "host_metrics" yields metas with app HOST and the
                    // HOST target.
                    if (HOST_METRIC_CLASS.equals(param.getLocation())) {
                        entity.setApp("HOST");
                        entity.setVersionTarget(VersionTarget.HOST);
                    } else {
                        entity.setVersionTarget(VersionTarget.OBCLUSTER);
                    }
                    entity.setGroupName(uniqueGroup);
                    entity.setAlarmEnabled(false);
                    entity.setIsBuiltIn(false);
                    entity.setOrder(10000);
                    entity.setNameEn(item.getName());
                    entity.setName(item.getName());
                    entity.setDescriptionEn(item.getDescription());
                    entity.setDescription(item.getDescription());
                    entity.setDimension(param.getDimension());
                    return entity;
                })
                .collect(Collectors.toList());
    }

    private String generateUniqueGroup() {
        // The UUID with its dashes removed gives "custom_group_" followed by 32 hex characters.
        return "custom_group_" + UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Throws NotFoundException for an unknown id and IllegalArgumentException for a DEFAULT group,
     * both before anything is deleted.
     */
    public void deleteMonitorVisualizations(Long id) {
        MetricGroupEntity entity = metricGroupRepository.findById(id).orElseThrow(
                () -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND, id));
        Validate.isTrue(MonitorItemType.DEFAULT != entity.getType(), "Cannot delete default visualizations!");
        metricGroupRepository.deleteById(id);
        // The key and class name were read before the group row was deleted, so the metas can
        // still be located.
        List<MetricMetaEntity> metaEntityList = metricMetaRepository.findByGroupNameAndClassName(
                entity.getKey(), entity.getClassName());
        List<Long> ids = metaEntityList.stream().map(MetricMetaEntity::getId).collect(Collectors.toList());
        // Deletes all the group's metas by id in one bulk statement.
        metricMetaRepository.deleteAllByIdInBatch(ids);
        log.info("Delete visualizations, id = {}", id);
    }

    @Override
    public List<CheckMetricItemRelationResult.RelatedVisualization> queryRelatedVisualizationsByMetric(String metric) {
        List<CheckMetricItemRelationResult.RelatedVisualization> relatedVisualizations = new ArrayList<>();
        List<MetricMetaEntity> metricMetaEntityList = metricMetaRepository.findByKey(metric);
        if (!CollectionUtils.isEmpty(metricMetaEntityList)) {
            List<String> groupNameList = metricMetaEntityList.stream().map(MetricMetaEntity::getGroupName)
                    .distinct()
                    .collect(Collectors.toList());
            List<MetricGroupEntity> metricGroupEntityList = metricGroupRepository.findByTypeAndKeyIn(
                    MonitorItemType.CUSTOM, groupNameList);
            if (!CollectionUtils.isEmpty(metricGroupEntityList)) {
                relatedVisualizations = metricGroupEntityList.stream().map(entity -> {
                    // This matches on group name only, while mapToModel and delete also match on
                    // class name.
                    List<MetricMetaEntity> byGroupName = metricMetaRepository.findByGroupName(entity.getKey());
                    List<CheckMetricItemRelationResult.RelatedVisualizationMeta> relatedVisualizationMetas =
                            byGroupName
                                    .stream()
                                    .map((metaEntity) -> CheckMetricItemRelationResult.RelatedVisualizationMeta
                                            .builder()
                                            .id(metaEntity.getId())
                                            .key(metaEntity.getKey())
                                            .build())
                                    .collect(Collectors.toList());
                    return CheckMetricItemRelationResult.RelatedVisualization.builder()
                            .id(entity.getId())
                            .name(resolveMetricGroupName(entity))
                            .relatedVisualizationMetas(relatedVisualizationMetas)
                            .build();
                }).collect(Collectors.toList());
            }
        }
        return relatedVisualizations;
    }

    private Specification<MetricGroupEntity> buildQueryMonitorVisualizationsSpec(String location,
            MonitorItemType type) {
        // A null location or type adds no predicate; with neither set, the conjunction matches
        // every row.
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            if (location != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("className"), location));
            }
            if (type != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("type"), type));
            }
            // The array is sized to the list, so toArray fills it without allocating another.
            Predicate[] predicates = new Predicate[predicatesList.size()];
            return predicatesList.isEmpty() ? criteriaBuilder.conjunction()
                    : criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    /**
     * Used for query results, where the metas are loaded from the repository with one query per
     * group.
     */
    private MonitorVisualization mapToModel(MetricGroupEntity metricGroupEntity) {
        MonitorVisualization model = new MonitorVisualization();
        model.setId(metricGroupEntity.getId());
        model.setName(resolveMetricGroupName(metricGroupEntity));
        model.setDescription(resolveMetricGroupDescription(metricGroupEntity));
        model.setLocation(metricGroupEntity.getClassName());
        model.setGmtModified(metricGroupEntity.getGmtModified());
        List<MetricItemMeta> itemMetaList = metricMetaRepository.findByGroupNameAndClassName(
                metricGroupEntity.getKey(), metricGroupEntity.getClassName())
                .stream()
                .map(monitorMapper::toMetricItemMeta)
                .collect(Collectors.toList());
        model.setMetricItems(itemMetaList);
        return model;
    }

    /**
     * Used after create, reusing the metas just saved instead of querying them again.
     */
    private MonitorVisualization mapToModel(MetricGroupEntity metricGroupEntity,
            List<MetricMetaEntity> metricMetaEntities) {
        MonitorVisualization model = new MonitorVisualization();
        model.setId(metricGroupEntity.getId());
        model.setName(resolveMetricGroupName(metricGroupEntity));
        model.setDescription(resolveMetricGroupDescription(metricGroupEntity));
        model.setLocation(metricGroupEntity.getClassName());
        model.setGmtModified(metricGroupEntity.getGmtModified());
        List<MetricItemMeta> itemMetaList = metricMetaEntities.stream().map(monitorMapper::toMetricItemMeta)
                .collect(Collectors.toList());
        model.setMetricItems(itemMetaList);
        return model;
    }

    /**
     * A non-blank i18n key is resolved for the locale of the current thread; otherwise the stored
     * name is returned.
     */
    private String resolveMetricGroupName(MetricGroupEntity entity) {
        if (StringUtils.isNotBlank(entity.getNameI18nKey())) {
            return i18nFieldResolver.resolve(entity.getNameI18nKey(), LocaleContextHolder.getLocale());
        } else {
            return entity.getName();
        }
    }

    /**
     * Same rule as for the name: a non-blank description key is resolved for the current locale,
     * otherwise the raw description is returned.
     */
    private String resolveMetricGroupDescription(MetricGroupEntity entity) {
        if (StringUtils.isNotBlank(entity.getDescriptionI18nKey())) {
            return i18nFieldResolver.resolve(entity.getDescriptionI18nKey(), LocaleContextHolder.getLocale());
        } else {
            return entity.getDescription();
        }
    }

}
