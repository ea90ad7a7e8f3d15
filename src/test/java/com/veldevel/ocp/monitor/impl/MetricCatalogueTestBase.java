/*
 * Gives catalogue tests a shared Spring Boot context, empty tables before every test and factory
 * methods that save class, group and meta rows. Subclasses create rows through these methods and
 * then query the service under test, so each test sees only the rows it made.
 */
package com.veldevel.ocp.monitor.impl;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Empties the catalogue tables before each test and saves catalogue rows through the repositories.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class MetricCatalogueTestBase {

    @Autowired
    protected MetricClassRepository metricClassRepository;
    @Autowired
    protected MetricGroupRepository metricGroupRepository;
    @Autowired
    protected MetricMetaRepository metricMetaRepository;
    /**
     * Chooses the JdbcTemplate bean by name for the raw deletes.
     */
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    protected JdbcTemplate jdbcTemplate;

    @BeforeEach
    void cleanCatalogue() {
        // The cluster tables are emptied too, since subclass tests save clusters and query by
        // their generated ids. The names come from this fixed list, so the concatenation builds
        // only these seven statements.
        for (String table : new String[] {"metric_class", "metric_group", "metric_meta",
                "realtime_monitor_metric_meta", "ob_cluster", "obproxy_cluster", "log_service_cluster"}) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
    }

    /**
     * Every class is saved with type NORMAL and an EMPTY default dimension; the saved entity is
     * returned with its generated id.
     */
    protected MetricClassEntity metricClass(String key, MetricScope scope) {
        MetricClassEntity entity = new MetricClassEntity();
        entity.setKey(key);
        entity.setScope(scope);
        entity.setType(MetricType.NORMAL);
        entity.setDefaultDimension(MetricDimension.EMPTY);
        return metricClassRepository.save(entity);
    }

    /**
     * A group points at its class by the class key string. Order is what the listing sorts groups
     * by, as the subclass test with orders 1 and 2 shows.
     */
    protected MetricGroupEntity group(String className, String key, MonitorItemType type, int order, String name,
            String nameI18nKey) {
        MetricGroupEntity entity = new MetricGroupEntity();
        entity.setClassName(className);
        entity.setKey(key);
        entity.setType(type);
        entity.setOrder(order);
        entity.setName(name);
        entity.setNameI18nKey(nameI18nKey);
        entity.setDimension(MetricDimension.EMPTY);
        return metricGroupRepository.save(entity);
    }

    /**
     * A meta with labels is alarm enabled.
     */
    protected MetricMetaEntity meta(String className, String groupName, String key, VersionTarget target,
            String minVersion, String maxVersion, String labels) {
        MetricMetaEntity entity = new MetricMetaEntity();
        entity.setClassName(className);
        entity.setGroupName(groupName);
        entity.setKey(key);
        // Name and unit come from the key, so key open gets name "open name" and unit u_open.
        entity.setName(key + " name");
        entity.setUnit("u_" + key);
        // In the subclass tests, a null min or max version leaves a meta unbounded on that side.
        entity.setVersionTarget(target);
        entity.setMinVersion(minVersion);
        entity.setMaxVersion(maxVersion);
        entity.setLabels(labels);
        entity.setAlarmEnabled(labels != null);
        entity.setDimension(MetricDimension.EMPTY);
        return metricMetaRepository.save(entity);
    }
}
