/*
 * Manages custom SQL-based monitor collect items, which are stored in two places. One is a JSON
 * list of CollectConfig entries held in a host agent config row, keyed by collect interval. The
 * other is a set of collect item and detail rows, each named "<configName>_<metricKey>". Creating
 * an item first test-runs its SQL on a running OB server, then appends the config, saves the rows
 * and submits a task that pushes the whole config to every available host. Deleting reverses this,
 * but only if no CUSTOM metric item still references the affected names. Reads are plain
 * repository lookups mapped to models through MonitorMapper.
 */
package com.veldevel.ocp.monitor.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.sql.MysqlParsers;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemDetailEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemDetailRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorCollectItemRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigEntity;
import com.veldevel.ocp.core.metadb.repo.property.HostAgentConfigRepository;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.core.property.HostAgentConfig;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.MonitorCollectItemService;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.param.CollectConfig;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;
import com.veldevel.ocp.monitor.util.MonitorMapper;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.UpdateCustomMonitorCollectItemConfigTask;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class MonitorCollectItemServiceImpl implements MonitorCollectItemService {

    @Autowired
    private MonitorCollectItemRepository monitorCollectItemRepository;
    @Autowired
    private MonitorCollectItemDetailRepository monitorCollectItemDetailRepository;
    @Autowired
    private HostDaoManager hostDaoManager;
    @Autowired
    private HostAgentConfigRepository hostAgentConfigRepository;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private UserObOperatorFactory obOperatorFactory;
    @Autowired
    private MonitorMetricItemRepository monitorMetricItemRepository;
    @Autowired
    private MonitorMapper monitorMapper;

    /**
     * Function names found in the SQL are lower-cased before being looked up here, so entries in
     * this property only match when written in lower case.
     */
    @Value("${ocp.monitor.custom.collectItem.sql.function.whiteList:}")
    private List<String> collectItemFunctionWhiteList;
    /**
     * These labels are added to every custom collect item's label set on top of the tag keys, so
     * they are always present in the stored label string.
     */
    private static final Set<String> DEFAULT_OB_LABELS = Sets.newHashSet(
            "ob_cluster_name", "ob_cluster_id", "obzone", "svr_ip");

    @Override
    public Page<MonitorCollectItem> queryMonitorCollectItems(QueryCollectItemsParam param, Pageable pageable) {
        // Each filter is optional; null or empty arguments add no predicate, so an empty param
        // pages through all collect items.
        Specification<MonitorCollectItemEntity> spec = buildQueryCollectItemSpec(param.getName(), param
                .getFeatureList(), param.getDimensionList(), param.getCollectIntervalList(), param.getTypeList());
        Page<MonitorCollectItemEntity> entities = monitorCollectItemRepository.findAll(spec, pageable);

        return entities.map(this::mapToModel);
    }

    @Override
    public List<MonitorCollectItem> queryMonitorCollectItems(List<String> collectItems) {
        // An empty result is logged and returned as an immutable empty list rather than a mapped
        // empty stream.
        List<MonitorCollectItemEntity> entities = monitorCollectItemRepository.findByNameIn(collectItems);
        if (CollectionUtils.isEmpty(entities)) {
            log.info("Cannot find results, collectItems: {}", JsonUtils.toJsonString(collectItems));
            return Collections.emptyList();
        }
        return entities.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    @Override
    public List<MonitorCollectItemDetail> queryMonitorCollectItemDetails(String name) {
        // The details are looked up by the exact combined item name, as written by
        // mapToCollectItemDetails.
        return monitorCollectItemDetailRepository.findByName(name).stream().map(this::mapToModel)
                .collect(Collectors.toList());
    }

    /**
     * The steps must run in this order. validate runs the SQL before anything is written.
     * updateConfig rejects a duplicate config. Only then are rows saved and the host push
     * submitted. Any exception rolls back the database writes in this transaction.
     */
    @Override
    @Transactional
    public HostAgentConfig createMonitorCollectItems(CreateSqlCollectItemParam param) {
        // Validate parameters
        validate(param);

        // The collect interval picks which agent config row the new entry joins: SECOND and MINUTE
        // items live in separate JSON lists.
        String agentConfigKey = getConfigKey(param.getCollectInterval());
        HostAgentConfig hostAgentConfig = updateConfig(agentConfigKey, param);

        // save to repository
        hostAgentConfigRepository.save(mapToEntity(hostAgentConfig));

        // These names follow the same "<name>_<metric>" scheme used for the collect item and
        // detail rows, for example name "qps" with metric "total" gives "qps_total".
        List<String> collectItemNames = param.getMetrics().keySet().stream()
                .map(metric -> String.format("%s_%s", param.getName(), metric))
                .collect(Collectors.toList());
        List<String> nameInList = monitorCollectItemRepository.findByNameIn(collectItemNames).stream()
                .map(MonitorCollectItemEntity::getName)
                .collect(Collectors.toList());
        // Collect item rows that already exist are skipped. For metrics {a, b} where "qps_a"
        // already exists, only "qps_b" is inserted.
        List<MonitorCollectItemEntity> collectItemEntities = mapToCollectItems(param).stream()
                .filter(entity -> !nameInList.contains(entity.getName()))
                .collect(Collectors.toList());
        // saveAll is only called when at least one new row remains after filtering.
        if (collectItemEntities.size() > 0) {
            monitorCollectItemRepository.saveAll(collectItemEntities);
        }
        // Detail rows are built for every metric in the param, without the existence filter
        // applied to collect items above.
        monitorCollectItemDetailRepository.saveAll(mapToCollectItemDetails(param));

        // The full content of the config key, not just the new entry, is sent to hosts, so each
        // host receives the complete list for this interval.
        genSaveAgentConfigTasks(agentConfigKey, hostAgentConfig);

        return hostAgentConfig;
    }

    @Override
    @Transactional
    public void deleteMonitorCollectItems(DeleteSqlCollectItemParam param) {
        // The interval must match the one used at creation, because it selects which config row is
        // searched for the name.
        String agentConfigKey = getConfigKey(param.getCollectInterval());
        HostAgentConfig hostAgentConfig = new HostAgentConfig();

        HostAgentConfigEntity hostAgentConfigEntity = hostAgentConfigRepository.findByKey(agentConfigKey).orElse(null);
        List<CollectConfig> deleteList = new ArrayList<>();
        List<CollectConfig> reserveList = new ArrayList<>();
        // If no config row exists for the key, deleteList stays empty and the check below fails
        // before any row is deleted.
        if (hostAgentConfigEntity != null) {
            hostAgentConfig = mapToModel(hostAgentConfigEntity);
            List<CollectConfig> contentList = getContentList(hostAgentConfig);
            // Entries are split by exact name match. Every entry with the given name is deleted,
            // and all other entries are kept and written back.
            deleteList = contentList.stream()
                    .filter(collectConfig -> param.getName().equals(collectConfig.getName()))
                    .collect(Collectors.toList());
            reserveList = contentList.stream()
                    .filter(collectConfig -> !param.getName().equals(collectConfig.getName()))
                    .collect(Collectors.toList());
        }

        // This throws if nothing matched or if a CUSTOM metric item still uses any derived name.
        // Both checks run before the deletes below, so a refusal changes nothing.
        Set<String> toDeleteNameSet = checkAndGenrateDeleteCollectItems(deleteList);
        monitorCollectItemRepository.deleteByTypeAndNameIn(MonitorItemType.CUSTOM, toDeleteNameSet);
        monitorCollectItemDetailRepository.deleteByNameIn(toDeleteNameSet);

        // The key is set explicitly because hostAgentConfig is a fresh object when no row was
        // found. When nothing is reserved, the stored content becomes an empty JSON array.
        hostAgentConfig.setKey(agentConfigKey);
        hostAgentConfig.setContent(JsonUtils.toJsonString(reserveList));
        hostAgentConfigRepository.save(mapToEntity(hostAgentConfig));
        genSaveAgentConfigTasks(agentConfigKey, hostAgentConfig);
    }

    /**
     * Expands each matched config into its "<name>_<metric>" collect item names, then refuses the
     * deletion if any of them is still referenced.
     */
    private Set<String> checkAndGenrateDeleteCollectItems(List<CollectConfig> deleteList) {
        // Validate.notEmpty throws IllegalArgumentException here, which rejects a delete whose
        // name or interval matched no stored config.
        Validate.notEmpty(deleteList, "Cannot match collect items for deleting.");
        Set<String> toDeleteNameSet = new HashSet<>();
        deleteList.forEach(config -> {
            String name = config.getName();
            config.getMetrics().keySet().forEach(metric -> {
                toDeleteNameSet.add(String.format("%s_%s", name, metric));
            });
        });
        // Only metric items of type CUSTOM are scanned, so references from other metric types are
        // not checked.
        List<MonitorMetricItemEntity> relatedMetricItems = monitorMetricItemRepository.findByType(MonitorItemType.CUSTOM);
        boolean related = relatedMetricItems.stream().anyMatch(entity -> {
            // Metric items without collect items cannot reference the names being deleted and are
            // skipped.
            if (CollectionUtils.isEmpty(entity.getCollectItems())) {
                return false;
            }
            List<String> collectItemNames = new ArrayList<>(entity.getCollectItems());
            return collectItemNames.stream().anyMatch(toDeleteNameSet::contains);
        });
        // The check fails as soon as one CUSTOM metric item lists any of the names, for example
        // "qps_total".
        Validate.isTrue(!related, "Cannot delete collect items, still have relation to other metric items");
        return toDeleteNameSet;
    }

    /**
     * Submits a manual task with three steps: wait, update the host config, wait. The update step
     * reads the host id list from the context under HOST_IDS, and the context also carries the
     * config key and its JSON content.
     */
    private void genSaveAgentConfigTasks(String agentConfigKey, HostAgentConfig hostAgentConfig) {
        // Host ids come from findAvailableHosts at submission time, so hosts added later are not
        // part of this task.
        List<String> allHostIds = getAllHostIdStrings();
        Context context = new Context();
        context.putList(ContextKey.HOST_IDS.getValue(), allHostIds);
        context.put(ContextKey.CUSTOM_COLLECT_CONFIG_ITEMS_KEY, agentConfigKey);
        context.put(ContextKey.CUSTOM_COLLECT_CONFIG_ITEMS_CONTENT_JSON, hostAgentConfig.getContent());
        log.info("all hosts {}", allHostIds);
        TemplateBuilder templateBuilder = new TemplateBuilder().name("Batch update custom monitor collect item config")
                .addNode(new WaitNode())
                .andThen(new UpdateCustomMonitorCollectItemConfigTask(), ContextKey.HOST_IDS.getValue())
                .andThen(new WaitNode());
        // The task manager is fetched from the bean context at call time rather than injected.
        TaskInstance taskInstance = BeanUtils.getBean(TaskInstanceManager.class).submitTask(
                TaskType.MANUAL, templateBuilder.build(), context
        );
        log.info("Batch update custom monitor collect item config, taskId = {}", taskInstance.getId());
    }

    /**
     * Loads the stored list for the key, appends the new config and serializes the list back into
     * a model that is not yet persisted. Any failure, including the duplicate check, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    private HostAgentConfig updateConfig(String agentConfigKey, CreateSqlCollectItemParam param) {
        HostAgentConfig hostAgentConfig = new HostAgentConfig();
        try {
            List<CollectConfig> contentList = new ArrayList<>();
            // With no existing row, the list starts empty and the new config becomes its only
            // entry.
            HostAgentConfigEntity hostAgentConfigEntity = hostAgentConfigRepository.findByKey(agentConfigKey).orElse(null);
            if (hostAgentConfigEntity != null) {
                hostAgentConfig = mapToModel(hostAgentConfigEntity);
                contentList = getContentList(hostAgentConfig);
            }
            CollectConfig collectConfig = mapToCollectConfig(param);
            // Duplicates are judged by CollectConfig.equals against every stored entry, not by
            // name alone.
            boolean duplicate = contentList.stream().anyMatch(config -> config.equals(collectConfig));
            Validate.isTrue(!duplicate, "Config exists. config name = " + collectConfig.getName());
            contentList.add(collectConfig);

            String content = JsonUtils.toJsonString(contentList);
            hostAgentConfig.setKey(agentConfigKey);
            hostAgentConfig.setContent(content);
        } catch (Exception e) {
            log.error("Update agent configs failed.", e);
            throw new RuntimeException(e);
        }
        return hostAgentConfig;
    }

    private String getConfigKey(CollectInterval collectInterval) {
        // Switching on a null enum throws NullPointerException, so the interval must be set.
        // Values other than SECOND and MINUTE are logged and mapped to the SECOND key.
        switch (collectInterval) {
            case SECOND:
                return "monagent.ob.basic.custom.sql";
            case MINUTE:
                return "monagent.ob.extra.custom.sql";
            default:
                log.warn("Unknown collect interval, return default config key.");
                return "monagent.ob.basic.custom.sql";
        }
    }

    /**
     * Checks the SQL is present and valid, then runs it once on a real server. This throws on a
     * null metrics map, a non-SELECT statement, a function outside the whitelist, no eligible
     * server, a parameter count mismatch, or a run lasting 1000 ms or more.
     */
    private void validate(CreateSqlCollectItemParam param) {
        Validate.notNull(param.getMetrics(), "Metric info can not be null.");
        String sql = param.getSql();
        SqlType sqlType = MysqlParsers.parseSqlType(sql);
        // This check has no custom message, so a non-SELECT statement fails with Validate's
        // generic message.
        Validate.isTrue(sqlType == SqlType.SELECT);
        Set<String> functions = MysqlParsers.extractFunctions(sql);
        if (!CollectionUtils.isEmpty(functions)) {
            // Only applied when the parser finds functions. SQL with no function calls passes
            // regardless of the whitelist.
            Validate.isTrue(functions.stream().allMatch(func -> collectItemFunctionWhiteList.contains(func.toLowerCase())), "Can only use functions in white list: " + collectItemFunctionWhiteList);
        }

        // The min and max versions from the param also decide which clusters can host the trial
        // run.
        Server availableServer = getAvailableServerByVersion(param.getMinObVersion(), param.getMaxObVersion());
        Validate.notNull(availableServer, "Can not find available servers.");

        SqlExecuteOperator sqlExecuteOperator = obOperatorFactory.createSingleServerSqlExecuteOperator(availableServer.getId());
        Object[] toFilledParams = new Object[0];
        // Without params, the SQL is executed with an empty argument array.
        if (param.getParams() != null) {
            int fieldsCnt = MysqlParsers.getParameterizedFieldsCnt(sql);
            // The number of params must equal the number of placeholders the parser counts in the
            // SQL.
            Validate.isTrue(fieldsCnt == param.getParams().size());
            toFilledParams = new Object[fieldsCnt];
            for (int i = 0; i < param.getParams().size(); i++) {
                CreateSqlCollectItemParam.MonitorAgentParams field = param.getParams().get(i);
                // Params resolve to the chosen server's IP or port in list order. Values that are
                // null or empty leave that slot as null.
                String fieldValue = mapToFieldValue(field, availableServer);
                if (StringUtils.isNotEmpty(fieldValue)) {
                    toFilledParams[i] = fieldValue;
                }
            }
        }
        // The measured time includes the round trip to the server, so network latency counts
        // toward the 1000 ms limit.
        long startTime = System.currentTimeMillis();
        sqlExecuteOperator.query(sql, toFilledParams);
        long duration = System.currentTimeMillis() - startTime;
        Validate.isTrue(duration < 1000, "Execution time is too long, duration = " + duration);
    }

    /**
     * Resolves a placeholder from the trial server. Any other value is logged and yields null,
     * which the caller leaves as a null argument.
     */
    private String mapToFieldValue(CreateSqlCollectItemParam.MonitorAgentParams param, Server server) {
        switch (param) {
            case OB_SVR_IP:
                return server.getIp();
            case OB_SVR_PORT:
                return String.valueOf(server.getPort());
            default:
                log.warn("Unknown monitor agent params.");
                return null;
        }
    }

    /**
     * Returns the first RUNNING server from RUNNING clusters whose version lies strictly between
     * the bounds, or null when none qualify.
     */
    private Server getAvailableServerByVersion(String minObVersion, String maxObVersion) {
        ListClusterParam param = ListClusterParam.builder()
                .statuses(Lists.newArrayList(ObClusterStatus.RUNNING)).build();
        List<ClusterInfo> clusters = clusterService.listClusters(param, Pageable.unpaged()).toList();

        // Both comparisons are strict. A cluster whose version equals minObVersion or maxObVersion
        // is excluded, and an empty bound does not filter at all.
        List<ClusterInfo> availableClusters = clusters.stream()
                .filter(e -> StringUtils.isEmpty(minObVersion) || Version.compareFullVersion(e.getObVersion(),
                        minObVersion) > 0)
                .filter(e -> StringUtils.isEmpty(maxObVersion) || Version.compareFullVersion(e.getObVersion(),
                        maxObVersion) < 0).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(availableClusters)) {
            log.warn("Can not find available clusters.");
            return null;
        }

        // Zones are flattened into their servers and only RUNNING servers are kept. The first one
        // in the order returned by listClusters is used.
        List<Server> availableServers = availableClusters.stream().map(Cluster::getZones).flatMap(Collection::stream)
                .map(Zone::getServers).flatMap(Collection::stream)
                .filter(server -> ObServerStatus.RUNNING == server.getStatus())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(availableServers)) {
            log.warn("Can not find available servers.");
            return null;
        }

        return availableServers.get(0);
    }

    /**
     * Host ids are converted to strings because the task context stores HOST_IDS as a list of
     * strings.
     */
    List<String> getAllHostIdStrings() {
        return hostDaoManager.findAvailableHosts()
                .stream()
                .map(HostEntity::getId)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    private Specification<MonitorCollectItemEntity> buildQueryCollectItemSpec(String name,
            List<CollectItemFeature> featureList,
            List<MonitorItemDimension> dimensionList,
            List<CollectInterval> collectIntervalList,
            List<MonitorItemType> typeList) {
        // Each supplied filter adds an AND-ed predicate. Inside the list filters, any of the
        // listed values matches.
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            if (StringUtils.isNotEmpty(name)) {
                // Wildcards in the name are escaped with a backslash and the same escape character
                // is passed to like, so a name such as "a_b" matches literally as a substring.
                predicatesList.add(criteriaBuilder.like(root.get("name"),
                        "%" + SqlUtils.escapeWildcards(name) + "%",
                        '\\'));
            }
            if (!CollectionUtils.isEmpty(featureList)) {
                predicatesList.add(root.get("feature").in(featureList));
            }
            if (!CollectionUtils.isEmpty(dimensionList)) {
                predicatesList.add(root.get("dimension").in(dimensionList));
            }
            if (!CollectionUtils.isEmpty(collectIntervalList)) {
                predicatesList.add(root.get("collectInterval").in(collectIntervalList));
            }
            if (!CollectionUtils.isEmpty(typeList)) {
                predicatesList.add(root.get("type").in(typeList));
            }
            Predicate[] predicates = new Predicate[predicatesList.size()];
            // With no predicates, conjunction() is returned, which matches every row.
            return predicatesList.isEmpty() ? criteriaBuilder.conjunction() : criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    private MonitorCollectItem mapToModel(MonitorCollectItemEntity entity) {
        return monitorMapper.toMonitorCollectItem(entity);
    }

    private MonitorCollectItemDetail mapToModel(MonitorCollectItemDetailEntity entity) {
        return monitorMapper.toMonitorCollectItemDetail(entity);
    }

    private HostAgentConfig mapToModel(HostAgentConfigEntity entity) {
        return HostMapper.INSTANCE.toHostAgentConfig(entity);
    }

    /**
     * A null model yields an empty list. Stored content that cannot be parsed into CollectConfig
     * entries raises IllegalArgumentException, which aborts both create and delete.
     */
    private List<CollectConfig> getContentList(HostAgentConfig hostAgentConfig) {
        List<CollectConfig> contentList = new ArrayList<>();
        if (hostAgentConfig != null) {
            contentList = JsonUtils.fromJsonList(hostAgentConfig.getContent(), CollectConfig.class);
            if (contentList == null) {
                throw new IllegalArgumentException("Transfer from host agent config content failed, content = " + hostAgentConfig.getContent());
            }
        }
        return contentList;
    }

    private HostAgentConfigEntity mapToEntity(HostAgentConfig model) {
        return HostMapper.INSTANCE.toHostAgentConfigEntity(model);
    }

    /**
     * This entry is written to the agent JSON. Each metric key is mapped to its MetricInfo field,
     * and the params are copied as the param's string form.
     */
    private CollectConfig mapToCollectConfig(CreateSqlCollectItemParam param) {
        CollectConfig config = new CollectConfig();
        config.setSql(param.getSql());
        config.setName(param.getName());
        config.setParams(param.getParamStr());
        // Collectors.toMap throws NullPointerException if any MetricInfo field value is null.
        Map<String, String> metrics = param.getMetrics().entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getField())
        );
        config.setMetrics(metrics);
        config.setTags(param.getTags());
        config.setMinObVersion(param.getMinObVersion());
        config.setMaxObVersion(param.getMaxObVersion());
        config.setConditions(param.getConditions());
        config.setEnableCache(param.isEnableCache());
        config.setCacheExpire(param.getCacheExpire());
        return config;
    }

    /**
     * Builds one CUSTOM collect item row per metric, named "<name>_<metric>", with the interval,
     * feature, descriptions and unit taken from the param.
     */
    private List<MonitorCollectItemEntity> mapToCollectItems(CreateSqlCollectItemParam param) {
        return param.getMetrics().entrySet().stream()
                .map(entry -> {
                    MonitorCollectItemEntity entity = new MonitorCollectItemEntity();
                    String metric = entry.getKey();
                    CreateSqlCollectItemParam.MetricInfo metricInfo = entry.getValue();
                    entity.setName(String.format("%s_%s", param.getName(), metric));
                    entity.setCollectInterval(param.getCollectInterval());
                    entity.setType(MonitorItemType.CUSTOM);
                    // The labels start from the tag keys. Null tags give an empty set, so such
                    // items get CLUSTER dimension and only the default labels.
                    Set<String> labels = new HashSet<>(Optional.ofNullable(param.getTags())
                            .map(Map::keySet).orElse(Collections.emptySet()));
                    // If any tag key is "ob_tenant_id", the item is tenant-scoped; otherwise it is
                    // cluster-scoped.
                    if (labels.contains("ob_tenant_id")) {
                        entity.setDimension(MonitorItemDimension.TENANT);
                    } else {
                        entity.setDimension(MonitorItemDimension.CLUSTER);
                    }
                    labels.addAll(DEFAULT_OB_LABELS);
                    // The labels come from a HashSet, so their order in the joined comma-separated
                    // string is not fixed.
                    entity.setLabel(String.join(",", labels));
                    entity.setFeature(metricInfo.getFeature());
                    entity.setDescription(metricInfo.getDescription());
                    entity.setDescriptionEn(metricInfo.getDescriptionEn());
                    entity.setUnit(metricInfo.getUnit());
                    // Every custom item is flagged as having SQL detail, matching the detail row
                    // written for it in mapToCollectItemDetails.
                    entity.setHasSqlDetail(true);
                    return entity;
                }).collect(Collectors.toList());
    }

    /**
     * Builds one detail row per metric, each carrying the same SQL and conditions, under the same
     * derived name as its collect item.
     */
    private List<MonitorCollectItemDetailEntity> mapToCollectItemDetails(CreateSqlCollectItemParam param) {
        return param.getMetrics().keySet().stream()
                .map(metric -> {
                    MonitorCollectItemDetailEntity entity = new MonitorCollectItemDetailEntity();
                    entity.setName(String.format("%s_%s", param.getName(), metric));
                    // Missing version bounds are stored as "~" instead of null or empty.
                    entity.setMinObVersion(
                            StringUtils.isEmpty(param.getMinObVersion()) ? "~" : param.getMinObVersion());
                    entity.setMaxObVersion(
                            StringUtils.isEmpty(param.getMaxObVersion()) ? "~" : param.getMaxObVersion());
                    entity.setCollectSql(param.getSql());
                    entity.setConditions(param.getConditions());
                    return entity;
                }).collect(Collectors.toList());
    }
}
