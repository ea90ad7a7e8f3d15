/*
 * Stores, orders, exports and imports each user's monitor dashboards, and every dashboard lookup
 * goes through the current user's id from authenticationFacade. A dashboard is a row with uid,
 * title, description and order, plus a data column that holds the whole MonitorDashboardParam as
 * JSON. mapToModel parses that JSON back into a MonitorDashboard and overlays the row's id and
 * times. Create and update first check that the user can read each panel target, and import runs
 * create after it validates the file and draws a fresh uid. listMetricMetas builds the catalogue
 * of pickable metrics and fills in each metric's dimension through a cache that expires entries
 * after ten minutes.
 */
package com.veldevel.ocp.monitor.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;
import com.veldevel.ocp.compute.host.model.HostIdentity;
import com.veldevel.ocp.core.cache.helper.HostQueryCache;
import com.veldevel.ocp.core.cache.helper.ObQueryCache;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardOverview;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.MonitorDashboardService;
import com.veldevel.ocp.monitor.MonitorMetricItemService;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.DashboardMetricMeta;
import com.veldevel.ocp.monitor.model.dashboard.GrafanaDashboard;
import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard;
import com.veldevel.ocp.monitor.model.dashboard.MonitorTarget;
import com.veldevel.ocp.monitor.model.dashboard.Panel;
import com.veldevel.ocp.monitor.model.dashboard.PanelType;
import com.veldevel.ocp.monitor.param.MetricMetaCondition;
import com.veldevel.ocp.monitor.param.MonitorDashboardParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.util.MetricExprUtils;
import com.veldevel.ocp.obops.tenant.model.ObTenantIdentity;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class MonitorDashboardServiceImpl implements MonitorDashboardService {

    @Autowired
    private MonitorDashboardRepository monitorDashboardRepository;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;
    @Autowired
    private MetricMetaService metricMetaService;
    @Autowired
    private MonitorMetricItemService monitorMetricItemService;
    @Autowired
    private ObQueryCache obQueryCache;
    @Autowired
    private HostQueryCache hostQueryCache;
    @Autowired
    private MonitorMetricItemRepository monitorMetricItemRepository;
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Maps a metric key to its dimension string from the metric item repository, or an empty
     * dimension when none is stored. At most 1024 entries are kept, and each expires ten minutes
     * after it is written, so a changed dimension can appear stale for up to ten minutes. The
     * callers in listMetricMetas pass their own mapping function to get, and that function does
     * the same lookup as the loader.
     */
    Cache<String, String> metricDimensionCache = Caffeine.newBuilder()
            .initialCapacity(2)
            .maximumSize(1024)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) {
                    log.debug("load dimension in cache for metric {}", key);
                    return monitorMetricItemRepository.findDimensionByMetric(key).orElse("");
                }
            });

    /**
     * Rejects the request before saving if any panel target is unreadable, or if the current user
     * already owns a dashboard with the same uid or the same title. The uid is checked first, so a
     * request that repeats both gets the uid error. mapToEntity assigns the next order, and the
     * returned model is read back from the saved entity's data JSON.
     */
    @Override
    @Transactional
    public MonitorDashboard createMonitorDashboards(MonitorDashboardParam param) {
        List<Panel> panels = param.getPanels();
        checkAuthorization(panels);
        Long userId = authenticationFacade.currentUserId();

        if (monitorDashboardRepository.findByUserIdAndUid(userId, param.getUid()).isPresent()) {
            throw ExceptionUtils.newException(ErrorCodes.METRIC_DASHBOARD_IS_REPEATED);
        }
        if (monitorDashboardRepository.findByUserIdAndTitle(userId, param.getTitle()).isPresent()) {
            throw ExceptionUtils.newException(ErrorCodes.METRIC_DASHBOARD_NAME_IS_REPEATED, param.getTitle());
        }
        MonitorDashboardEntity entity = mapToEntity(param);
        return mapToModel(monitorDashboardRepository.save(entity));
    }

    /**
     * Patches a stored dashboard field by field: only fields present in the request overwrite the
     * stored values, and the merged param is written back as the data JSON. An empty uid, title or
     * description, or null panels, leaves the stored value as it is.
     */
    @Override
    @Transactional
    public MonitorDashboard updateMonitorDashboards(Long id, MonitorDashboardParam param) {
        Validate.isTrue(param != null, "Update monitor dashboards param is null.");
        Long userId = authenticationFacade.currentUserId();

        MonitorDashboardEntity entity = monitorDashboardRepository.findByIdAndUserId(id, userId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, id));
        // The stored JSON is the base, so any field the request omits keeps its saved value.
        MonitorDashboardParam monitorDashboardParam = JsonUtils.fromJson(entity.getData(), MonitorDashboardParam.class);
        if (StringUtils.isNotEmpty(param.getUid())) {
            // A uid may be sent again but not changed; a different value fails with
            // IllegalArgumentException.
            Validate.isTrue(entity.getUid().equals(param.getUid()), "Cannot change the uid of the dashboard");
            monitorDashboardParam.setUid(param.getUid());
        }
        // A non-null empty list skips the authorization check and clears all panels, while null
        // leaves the panels untouched.
        if (param.getPanels() != null) {
            checkAuthorization(param.getPanels());
            monitorDashboardParam.setPanels(param.getPanels());
        }
        // Written to both the column and the JSON, because list queries read the column and
        // mapToModel reads the JSON.
        if (StringUtils.isNotEmpty(param.getTitle())) {
            entity.setTitle(param.getTitle());
            monitorDashboardParam.setTitle(param.getTitle());
        }
        if (StringUtils.isNotEmpty(param.getDescription())) {
            entity.setDescription(param.getDescription());
            monitorDashboardParam.setDescription(param.getDescription());
        }
        // Re-serialised after the patch so the data column holds the merged result.
        entity.setData(JsonUtils.toJsonString(monitorDashboardParam));
        return mapToModel(monitorDashboardRepository.save(entity));
    }

    /**
     * Passes when the list is null or empty. Otherwise every panel's targets must pass
     * hasAuthorization, and any failure throws IllegalArgumentException with a create-worded
     * message, also when update calls it.
     */
    private void checkAuthorization(List<Panel> panels) {
        if (CollectionUtils.isNotEmpty(panels)) {
            boolean authorized = panels.stream().allMatch(panel -> {
                List<MonitorTarget> monitorTargetList = panel.getTargets();
                return hasAuthorization(monitorTargetList);
            });
            Validate.isTrue(authorized, "Has no authorize to create the dashboard");
        }
    }

    /**
     * Walks the targets in order and returns false at the first one denied; a null or empty list
     * passes. A target is denied only when all three hold: its identity is not among the user's
     * readable objects, it carries an internal id, and that id resolves through the query cache. A
     * target with a null id therefore passes. Scopes other than CLUSTER, TENANT and HOST go to the
     * default branch and are not checked.
     */
    private boolean hasAuthorization(List<MonitorTarget> monitorTargetList) {
        if (CollectionUtils.isNotEmpty(monitorTargetList)) {
            for (MonitorTarget monitorTarget : monitorTargetList) {
                MetricScope type = monitorTarget.getObjectType();
                switch (type) {
                    case CLUSTER:
                        Set<ObClusterIdentity> readableClusters =
                                new HashSet<>(obAuthorizedFacade.readableClusters());
                        // Matching depends on how ObClusterIdentity compares the cluster name and
                        // obClusterId taken from the target.
                        ObClusterIdentity clusterIdentity = new ObClusterIdentity(monitorTarget.getClusterName(),
                                monitorTarget.getObClusterId());
                        // For example, a target for an unreadable cluster whose clusterId 7 is
                        // returned by findObCluster fails here; the same target with a null
                        // clusterId passes.
                        if (!readableClusters.contains(clusterIdentity) && monitorTarget.getClusterId() != null
                                && obQueryCache.findObCluster(monitorTarget.getClusterId()) != null) {
                            log.error("No authorize to read cluster, cluster id: {}", monitorTarget.getObClusterId());
                            return false;
                        }
                        break;
                    case TENANT:
                        Set<ObTenantIdentity> readableTenants =
                                new HashSet<>(obAuthorizedFacade.readableTenants());
                        // Tenant identity is built from cluster name, obClusterId and tenant name,
                        // while the cache check uses the separate tenantId.
                        ObTenantIdentity tenantIdentity =
                                new ObTenantIdentity(monitorTarget.getClusterName(), monitorTarget.getObClusterId(),
                                        monitorTarget.getTenantName());
                        if (!readableTenants.contains(tenantIdentity) && monitorTarget.getTenantId() != null
                                && obQueryCache.findObTenant(monitorTarget.getTenantId()) != null) {
                            log.error("No authorize to read tenant, tenant id: {}", monitorTarget.getObTenantId());
                            return false;
                        }
                        break;
                    case HOST:
                        Set<HostIdentity> readableHosts = new HashSet<>(
                                obAuthorizedFacade.readableHosts());
                        // Hosts are matched by server IP alone.
                        HostIdentity hostIdentity = new HostIdentity(monitorTarget.getSvrIp());
                        if (!readableHosts.contains(hostIdentity) && monitorTarget.getHostId() != null
                                && hostQueryCache.findHost(monitorTarget.getHostId()) != null) {
                            log.error("No authorize to read host, host ip: {}", monitorTarget.getSvrIp());
                            return false;
                        }
                        break;
                    default:
                        // Ignore unexpected type
                }
            }
        }
        return true;
    }

    /**
     * Pages overviews rather than full rows, so each model carries only id, uid, title,
     * description, order and times, with no panels; queryMonitorDashboard returns the full
     * content.
     */
    @Override
    public Page<MonitorDashboard> queryMonitorDashboards(Pageable pageable) {
        Long userId = authenticationFacade.currentUserId();
        Page<MonitorDashboardOverview> overviews =
                monitorDashboardRepository.findAllDashboardOverviewByUserId(userId, pageable);

        return overviews.map(this::mapToModel);
    }

    @Override
    public MonitorDashboard queryMonitorDashboard(Long id) {
        Long userId = authenticationFacade.currentUserId();
        // The lookup needs both id and user id, so another user's dashboard id gets the same
        // not-found error as a missing one.
        MonitorDashboardEntity entity = monitorDashboardRepository.findByIdAndUserId(id, userId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, id));
        return mapToModel(entity);
    }

    /**
     * Deletes the dashboard and then closes the gap in this user's ordering: every dashboard with
     * a larger order moves up by one. Example: with orders 1, 2, 3, 4, deleting order 2 turns 3
     * and 4 into 2 and 3.
     */
    @Override
    @Transactional
    public void deleteMonitorDashboards(Long id) {
        Long userId = authenticationFacade.currentUserId();

        MonitorDashboardEntity entity = monitorDashboardRepository.findByIdAndUserId(id, userId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, id));
        // Ownership was proven by the lookup above, since deleteById uses the bare id.
        monitorDashboardRepository.deleteById(id);

        // The order comes from the entity fetched before deletion; the Spring Data After keyword
        // selects orders strictly greater than it.
        List<MonitorDashboardEntity> toUpdateEntities = monitorDashboardRepository
                .findByUserIdAndOrderAfter(userId, entity.getOrder());
        toUpdateEntities.forEach(dashboard -> dashboard.setOrder(dashboard.getOrder() - 1));
        monitorDashboardRepository.saveAll(toUpdateEntities);
        log.info("Delete dashboard, id: {}", id);
    }

    @Override
    @Transactional
    public MonitorDashboard moveMonitorDashboards(Long id, Integer to) {
        Validate.notNull(to, "New position can not be null");
        Validate.isTrue(to > 0, "New position should larger than 0");
        Long userId = authenticationFacade.currentUserId();

        // List dashboard in queried user
        List<MonitorDashboardEntity> entities = monitorDashboardRepository.findByUserId(userId);
        // A user with no dashboards fails here with IllegalArgumentException before the id is
        // looked up.
        Validate.notEmpty(entities, "Current user has empty dashboards, userId: " + userId);
        MonitorDashboardEntity currentEntity = entities.stream()
                .filter(entity -> Objects.equals(id, entity.getId()))
                .findAny()
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, id));

        int currOrder = currentEntity.getOrder();
        // get cannot fail because the list was just checked to be non-empty.
        Integer maxOrder = entities.stream()
                .map(MonitorDashboardEntity::getOrder)
                .max(Integer::compareTo)
                .get();

        // A target past the end is clamped to the highest order; with orders 1 to 5, to = 9 gives
        // newPosition 5. A move to the current position, including one reached only by clamping,
        // fails.
        int newPosition = Math.min(to, maxOrder);
        Validate.isTrue(currOrder != newPosition, "The position did not change");

        // Recalculate order
        // Downgrade order
        if (currOrder < newPosition) {
            entities.forEach(
                    entity -> {
                        if (entity.getOrder() > currOrder && entity.getOrder() <= newPosition) {
                            entity.setOrder(entity.getOrder() - 1);
                        }
                    });
        }
        // Upgrade order
        if (currOrder > newPosition) {
            entities.forEach(
                    entity -> {
                        if (entity.getOrder() < currOrder && entity.getOrder() >= newPosition) {
                            entity.setOrder(entity.getOrder() + 1);
                        }
                    });
        }
        // Set only after both loops, which test current orders; the moved entity still holds
        // currOrder there, so neither range includes it.
        currentEntity.setOrder(newPosition);
        // All of the user's dashboards are saved, including those whose order did not change.
        monitorDashboardRepository.saveAll(entities);

        return mapToModel(currentEntity);
    }

    /**
     * Merges two sources for a scope and type. The first is built-in metric classes, keeping
     * groups at the class's default dimension and metas shown by default whose app fits the scope.
     * The second is custom metric items at the dimension mapped from the scope. Each entry's
     * dimension comes from metricDimensionCache, and distinct keeps the first entry per metric
     * key, so a built-in meta wins over a custom item with the same key.
     */
    @Override
    public List<DashboardMetricMeta> listMetricMetas(MetricScope scope, MetricType type) {
        // A meta with no app matches every scope; otherwise its app must equal the scope value,
        // ignoring case.
        Predicate<MetricMeta> matchApp = (meta) -> {
            if (StringUtils.isNotEmpty(meta.getApp())) {
                return scope.getValue().equalsIgnoreCase(meta.getApp());
            }
            return true;
        };
        List<DashboardMetricMeta> metricMetas = new ArrayList<>();
        // A single page of Integer.MAX_VALUE rows acts as fetch-all for both queries below.
        PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        MetricMetaCondition condition = MetricMetaCondition.builder()
                .queryAll(true)
                .build();
        metricMetaService.listMetricClasses(scope, type, pageRequest, condition)
                .forEach(metricClass -> {
                    for (MetricGroup metricGroup : metricClass.getMetricGroups()) {
                        if (CollectionUtils.isNotEmpty(metricGroup.getMetrics())
                                && metricGroup.getDimension() == metricClass.getDefaultDimension()) {
                            List<MetricMeta> metas = metricGroup.getMetrics();
                            if (CollectionUtils.isNotEmpty(metas)) {
                                metricMetas.addAll(metas.stream()
                                        .filter(MetricMeta::isDisplayByDefault)
                                        .filter(matchApp)
                                        .map(meta -> {
                                            // A dimension loaded once is reused from the cache for
                                            // up to ten minutes, across calls and across classes
                                            // that list the same metric.
                                            String dimension = metricDimensionCache.get(meta.getKey(), m ->
                                                    monitorMetricItemRepository.findDimensionByMetric(m).orElse(""));
                                            return DashboardMetricMeta.builder()
                                                    .metric(meta.getKey())
                                                    .name(meta.getName())
                                                    .description(meta.getDescription())
                                                    .unit(meta.getUnit())
                                                    .dimension(dimension)
                                                    .build();
                                        })
                                        .collect(Collectors.toList()));
                            }
                        }
                    }
                });
        // getDimensionFromScope runs while this param is built, so a scope with no mapping throws
        // IllegalArgumentException before the custom query.
        QueryMetricItemsParam param = QueryMetricItemsParam.builder().type(MonitorItemType.CUSTOM)
                .dimensionList(Lists.newArrayList(getDimensionFromScope(scope))).build();
        List<DashboardMetricMeta> customMetricMetas =
                monitorMetricItemService.queryMonitorMetricItems(param, pageRequest)
                        .toList().stream().map(item -> {
                            String dimension = metricDimensionCache.get(item.getMetric(), m ->
                                    monitorMetricItemRepository.findDimensionByMetric(m).orElse(""));
                            return DashboardMetricMeta.builder()
                                    .metric(item.getMetric())
                                    .name(item.getMetric())
                                    .description(item.getDescription())
                                    .unit(item.getUnit())
                                    .dimension(dimension)
                                    .build();
                        }).collect(
                                Collectors.toList());
        metricMetas.addAll(customMetricMetas);
        return distinct(metricMetas);
    }

    /**
     * Converts the user's stored dashboard, found by uid, into the GrafanaDashboard form and
     * returns its JSON bytes; a serialisation failure is logged and rethrown unchecked.
     */
    @Override
    public Resource exportGrafanaDashboard(String uid) {
        GrafanaDashboard grafanaDashboard = getGrafanaDashboard(uid);
        try {
            byte[] bytes = objectMapper.writeValueAsBytes(grafanaDashboard);
            return new ByteArrayResource(bytes);
        } catch (JsonProcessingException e) {
            log.error("json convert error: {}", grafanaDashboard);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the stored MonitorDashboardParam re-serialised through objectMapper, the same type
     * that importDashboardJson parses, so an export can be imported again.
     */
    @Override
    public Resource exportOcpDashboard(String uid) {
        Long userId = authenticationFacade.currentUserId();
        MonitorDashboardEntity monitorDashboardEntity = monitorDashboardRepository.findByUserIdAndUid(userId, uid)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, uid));
        MonitorDashboardParam monitorDashboardParam = JsonUtils.fromJson(monitorDashboardEntity.getData(), MonitorDashboardParam.class);
        try {
            byte[] bytes = objectMapper.writeValueAsBytes(monitorDashboardParam);
            return new ByteArrayResource(bytes);
        } catch (JsonProcessingException e) {
            log.error("json convert error: {}", monitorDashboardEntity);
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates the upload, parses its bytes as UTF-8 JSON into a param, replaces any uid it
     * carried with a fresh one, and runs the normal create path. Title clashes and authorization
     * checks therefore still apply. rollbackFor Exception makes checked exceptions roll back as
     * well, and the new dashboard's id is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long importDashboardJson(MultipartFile file) {
        checkOcpFile(file);
        MonitorDashboardParam monitorDashboardParam;
        try {
            monitorDashboardParam = JsonUtils
                    .fromJson(new String(file.getBytes(), StandardCharsets.UTF_8), MonitorDashboardParam.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A fresh uid lets the same exported file be imported more than once without a uid clash;
        // a repeated title is still rejected by create.
        setUid(monitorDashboardParam);
        MonitorDashboard monitorDashboards = createMonitorDashboards(monitorDashboardParam);
        return monitorDashboards.getId();
    }

    /**
     * Draws a six-character alphanumeric uid. If the current user already owns it, one more is
     * drawn without a further check, and the uid check in createMonitorDashboards rejects any uid
     * that still clashes.
     */
    private void setUid(MonitorDashboardParam monitorDashboardParam) {
        String uid = RandomStringUtils.randomAlphanumeric(6);
        monitorDashboardParam.setUid(uid);
        monitorDashboardRepository.findByUserIdAndUid(authenticationFacade.currentUserId(), uid)
                .ifPresent(monitorDashboardEntity -> monitorDashboardParam.setUid(
                        RandomStringUtils.randomAlphanumeric(6)));
    }

    private void checkOcpFile(MultipartFile file) {
        // Requires the content type to be exactly application/json and the JSON tree to hold more
        // than one uid field; otherwise the illegal-argument error names the uploaded file.
        if (!MediaType.APPLICATION_JSON_VALUE.equals(file.getContentType()) || !isOcpFile(file)) {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, file.getOriginalFilename());
        }
        // 100 * 1024 * 1024 is 104,857,600 bytes, which fits in an int. This test runs after
        // isOcpFile has already parsed the stream.
        if (file.getSize() > 100 * 1024 * 1024) {
            log.error("file size is over threshold 100MB");
            throw new RuntimeException("file size is over threshold 100MB");
        }
    }

    @SneakyThrows
    private boolean isOcpFile(MultipartFile file) {
        JsonNode jsonNode = objectMapper.readTree(file.getInputStream());
        return getUidCount(jsonNode) > 1;
    }

    /**
     * Counts every field named uid at any depth by recursing into object values and array
     * elements, while scalars count 0. Example: {"uid":"a","panels":[{"uid":"b"},{"x":1}]} gives
     * 2.
     */
    private Integer getUidCount(JsonNode node) {
        int uidCount = 0;
        if (node.isObject()) {
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                if ("uid".equals(fieldName)) {
                    uidCount++;
                }
                uidCount += getUidCount(node.get(fieldName));
            }
        } else if (node.isArray()) {
            for (JsonNode subNode : node) {
                uidCount += getUidCount(subNode);
            }
        }
        return uidCount;
    }

    /**
     * Each panel's query targets are the cross product of its metrics and its monitor targets,
     * metric-major: 2 metrics over 3 targets give 6 entries. Null panels, metrics or targets count
     * as empty. Panel type, grid position and field defaults are derived from the stored panel
     * through the GrafanaDashboard helpers.
     */
    private GrafanaDashboard getGrafanaDashboard(String uid) {
        Long userId = authenticationFacade.currentUserId();
        MonitorDashboardEntity monitorDashboardEntity = monitorDashboardRepository.findByUserIdAndUid(userId, uid)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, uid));
        MonitorDashboardParam monitorDashboardParam = JsonUtils.fromJson(monitorDashboardEntity.getData(), MonitorDashboardParam.class);
        List<GrafanaDashboard.Panel> panels = Optional.ofNullable(monitorDashboardParam.getPanels())
                .orElse(Collections.emptyList()).stream().map(panel -> {
            List<GrafanaDashboard.Target> targets = Optional.ofNullable(panel.getMetrics()).orElse(Collections.emptyList())
                    .stream().flatMap(metric -> Optional.ofNullable(panel.getTargets()).orElse(Collections.emptyList())
                            .stream().map(target ->
                                    GrafanaDashboard.Target.builder()
                                            .expr(buildExpr(metric.getMetric(), target))
                                            .legendFormat(buildLegendFormat(metric.getMetric(), target))
                                            .build())
                    ).collect(Collectors.toList());
            GrafanaDashboard.FieldConfig fieldConfig = GrafanaDashboard.FieldConfig.builder()
                    .defaults(GrafanaDashboard.Defaults.builder()
                            .custom(GrafanaDashboard.Custom.buildCustom(panel.getType()))
                            .build())
                    .build();
            return GrafanaDashboard.Panel.builder().title(panel.getTitle()).description(panel.getDescription())
                    .gridPos(GrafanaDashboard.GridPos.fromGrid(panel.getGrid()))
                    .type(PanelType.getGrafanaType(panel.getType()))
                    .targets(targets)
                    .fieldConfig(fieldConfig)
                    .build();
        }).collect(Collectors.toList());
        return GrafanaDashboard.builder()
                .uid(monitorDashboardParam.getUid())
                .title(monitorDashboardParam.getTitle())
                .description(monitorDashboardParam.getDescription())
                .panels(panels)
                .build();
    }

    /**
     * Labels each series with the metric name followed by template variables for the target's
     * scope; metric m on a HOST target gives "m : $svr_ip". Any other scope gets an empty legend.
     */
    private String buildLegendFormat(String metricName, MonitorTarget target) {
        String legendFormat = "";
        switch (target.getObjectType()) {
            case CLUSTER:
                legendFormat = metricName + " : $ob_cluster_name:$ob_cluster_id";
                break;
            case TENANT:
                legendFormat = metricName + " : $tenant_name:$tenant_id";
                break;
            case HOST:
                legendFormat = metricName + " : $svr_ip";
                break;
            case ODP:
                legendFormat = metricName + " : $obproxy_cluster:$obproxy_cluster_id";
                break;
            default:
                break;
        }
        return legendFormat;
    }

    /**
     * Looks up the metric's stored expression, or an empty one if none exists, and passes it to
     * MetricExprUtils with label matchers and grouping labels for the target scope, using
     * $__rate_interval as the interval argument. Grouping always starts with app; for a TENANT
     * target it becomes app,ob_cluster_name,ob_cluster_id,tenant_name. Other scopes leave the
     * matchers empty and group by app alone.
     */
    private String buildExpr(String metric, MonitorTarget target) {
        String expr = monitorMetricItemRepository.findExprByMetric(metric).orElse("");
        String labelStr = "";
        String groupStr = "app";
        switch (target.getObjectType()) {
            case CLUSTER:
                labelStr = "ob_cluster_name=~\"$ob_cluster_name\",ob_cluster_id=~\"$ob_cluster_id\"";
                groupStr += ",ob_cluster_name,ob_cluster_id";
                break;
            case TENANT:
                labelStr =
                        "ob_cluster_name=~\"$ob_cluster_name\",ob_cluster_id=~\"$ob_cluster_id\",tenant_name=~\"$tenant_name\"";
                groupStr += ",ob_cluster_name,ob_cluster_id,tenant_name";
                break;
            case HOST:
                labelStr = "svr_ip=~\"$svr_ip\"";
                groupStr += ",svr_ip";
                break;
            case ODP:
                labelStr = "obproxy_cluster=~\"$obproxy_cluster\",obproxy_cluster_id=~\"$obproxy_cluster_id\"";
                groupStr += ",obproxy_cluster,obproxy_cluster_id";
                break;
            default:
                break;
        }
        return MetricExprUtils.getFilledGrafanaExpr(expr, labelStr, groupStr, "$__rate_interval");
    }

    /**
     * Keeps the first entry per metric key in first-seen order: the merge function returns the
     * existing value, and LinkedHashMap preserves insertion order.
     */
    private List<DashboardMetricMeta> distinct(List<DashboardMetricMeta> metricMetas) {
        return metricMetas.stream().collect(Collectors.collectingAndThen(
                Collectors.toMap(DashboardMetricMeta::getMetric, Function.identity(), (existing, replacement) -> existing,
                        LinkedHashMap::new), map -> new ArrayList<>(map.values())));
    }

    /**
     * ODP and OBPROXY both map to the OBPROXY item dimension; any other scope throws
     * IllegalArgumentException.
     */
    private MonitorItemDimension getDimensionFromScope(MetricScope scope) {
        switch (scope) {
            case CLUSTER:
                return MonitorItemDimension.CLUSTER;
            case TENANT:
                return MonitorItemDimension.TENANT;
            case HOST:
                return MonitorItemDimension.HOST;
            case ODP:
            case OBPROXY:
                return MonitorItemDimension.OBPROXY;
            default:
                throw new IllegalArgumentException("Unsupported scope:" + scope);
        }
    }

    /**
     * Every content field comes from the stored data JSON; only id and the create and update times
     * are overwritten with the entity's own values.
     */
    private MonitorDashboard mapToModel(MonitorDashboardEntity entity) {
        String data = entity.getData();
        MonitorDashboard model = JsonUtils.fromJson(data, MonitorDashboard.class);
        model.setId(entity.getId());
        model.setCreateTime(entity.getCreateTime());
        model.setUpdateTime(entity.getUpdateTime());
        return model;
    }

    /**
     * Builds a lightweight model from overview columns only, so panels stay unset.
     */
    private MonitorDashboard mapToModel(MonitorDashboardOverview overview) {
        return MonitorDashboard.builder()
                .id(overview.getId())
                .uid(overview.getUid())
                .title(overview.getTitle())
                .description(overview.getDescription())
                .order(overview.getOrder())
                .createTime(overview.getCreateTime())
                .updateTime(overview.getUpdateTime())
                .build();
    }

    /**
     * The whole param, uid included, becomes the data JSON. A new dashboard goes to the end: its
     * order is the user's current highest order plus one, or 1 when the user has none. For
     * example, orders 1, 2, 3 give 4.
     */
    private MonitorDashboardEntity mapToEntity(MonitorDashboardParam param) {
        Long userId = authenticationFacade.currentUserId();

        MonitorDashboardEntity entity = new MonitorDashboardEntity();
        entity.setUid(param.getUid());
        entity.setUserId(userId);
        entity.setTitle(param.getTitle());
        entity.setDescription(param.getDescription());
        entity.setData(JsonUtils.toJsonString(param));

        List<MonitorDashboardEntity> entities = monitorDashboardRepository.findByUserId(userId);
        entity.setOrder(entities.stream().map(MonitorDashboardEntity::getOrder)
                .max(Integer::compareTo).map(currOrder -> currOrder + 1).orElse(1));
        return entity;
    }
}
