/*
 * Spring Boot integration test of the metric data stores: the second and minute DAOs over their
 * own tables, and a hand-built proxy that splits one series between an original and a new table at
 * a switch second. It checks which values write keeps or drops, when an existing row is kept or
 * overwritten, and how scan and batchQuery select rows.
 */
package com.veldevel.ocp.monitor.storage;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.monitor.entity.MetricDataEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MetricDataDaoTest {

    @Autowired
    @Qualifier("secondMetricDataDao")
    private MetricDataDao secondDao;
    @Autowired
    @Qualifier("minuteMetricDataDao")
    private MetricDataDao minuteDao;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    @Autowired
    @Qualifier("monitorNamedJdbcTemplate")
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("DELETE FROM metric_data_second");
        jdbcTemplate.update("DELETE FROM metric_data_minute");
    }

    private static MetricDataEntity point(long seriesId, long timestamp, Double value) {
        return new MetricDataEntity(seriesId, timestamp, value);
    }

    private static List<Double> values(List<MetricDataEntity> rows) {
        return rows.stream().map(MetricDataEntity::getValue).sorted().toList();
    }

    @Test
    void writeDropsNullAndNaNAndKeepsExistingRowWhileWriteAndUpdateOverwrites() {
        // Of three points only 1.0 at timestamp 10 is stored; the null and the NaN are dropped, so
        // the count is 1.
        assertThat(secondDao.write(Arrays.asList(point(1, 10, 1.0), point(1, 11, null),
                point(1, 12, Double.NaN)))).isEqualTo(1);
        // A second write at the same series and timestamp stores nothing and returns 0, and the
        // old 1.0 stays.
        assertThat(secondDao.write(Collections.singletonList(point(1, 10, 2.0)))).isZero();
        assertThat(values(secondDao.scan(List.of(1L), 0L, 100L).get(1L))).containsExactly(1.0);

        // Overwrites the row at 10 with 3.0 and adds timestamp 11, which the first write dropped.
        secondDao.writeAndUpdate(List.of(point(1, 10, 3.0), point(1, 11, 4.0)));
        assertThat(values(secondDao.scan(List.of(1L), 0L, 100L).get(1L))).containsExactly(3.0, 4.0);
        // the minute store is another table
        assertThat(minuteDao.scan(List.of(1L), 0L, 100L)).isEmpty();
    }

    @Test
    void scanCoversBothBoundsAcrossBatchesAndBatchQueryPicksTimestamps() {
        // the test configuration sets a scan batch size of 2, so five series take three queries
        for (long id = 1; id <= 5; id++) {
            // Series id gets id, id + 10, id + 20 and id + 30 at 60, 120, 180 and 240; for series
            // 5 that is 5, 15, 25 and 35.
            minuteDao.write(List.of(point(id, 60, id * 1.0), point(id, 120, id + 10.0), point(id, 180, id + 20.0),
                    point(id, 240, id + 30.0)));
        }
        // Series 6 has no rows and gets no key; 120 and 180 are both included, so series 5 yields
        // 15 and 25.
        Map<Long, List<MetricDataEntity>> scanned = minuteDao.scan(List.of(1L, 2L, 3L, 4L, 5L, 6L), 120L, 180L);
        assertThat(scanned).containsOnlyKeys(1L, 2L, 3L, 4L, 5L);
        assertThat(values(scanned.get(5L))).containsExactly(15.0, 25.0);

        // Only rows at the listed timestamps come back; nothing is stored at 300, so series 3
        // yields 3.0 at 60 and 33.0 at 240.
        Map<Long, List<MetricDataEntity>> picked = minuteDao.batchQuery(List.of(1L, 2L, 3L), List.of(60L, 240L, 300L));
        assertThat(picked).containsOnlyKeys(1L, 2L, 3L);
        assertThat(values(picked.get(3L))).containsExactly(3.0, 33.0);
    }

    @Test
    void proxyWritesToNewTableAndReadsAcrossTheSwitch() {
        // metric_data_second is the original table and metric_data_minute the new one, split at
        // second 1000.
        MetricDataDaoProxy proxy = MetricDataDaoProxy.builder().jdbcTemplate(jdbcTemplate)
                .namedParameterJdbcTemplate(namedJdbcTemplate).originalTableName("metric_data_second")
                .newTableName("metric_data_minute").tableSwitchSecond(1000).scanBatchSize(2).build();
        secondDao.write(List.of(point(7, 900, 1.0), point(7, 1000, 2.0)));
        // The proxy's write of timestamp 1100 lands in the new table, as the minute DAO's scan
        // shows.
        proxy.write(List.of(point(7, 1100, 3.0)));
        assertThat(minuteDao.scan(List.of(7L), 1100L, 1100L)).containsKey(7L);

        assertThat(values(proxy.scan(List.of(7L), 0L, 1000L).get(7L))).containsExactly(1.0, 2.0);
        assertThat(values(proxy.scan(List.of(7L), 1001L, 2000L).get(7L))).containsExactly(3.0);
        // The range 950 to 2000 spans the switch and merges 2.0 from the original table with 3.0
        // from the new.
        assertThat(values(proxy.scan(List.of(7L), 950L, 2000L).get(7L))).containsExactly(2.0, 3.0);
        // batchQuery also spans the switch, taking 900 and 1000 from the original table and 1100
        // from the new.
        assertThat(values(proxy.batchQuery(List.of(7L), List.of(900L, 1000L, 1100L)).get(7L)))
                .containsExactly(1.0, 2.0, 3.0);
        assertThat(values(proxy.batchQuery(List.of(7L), List.of(1100L)).get(7L))).containsExactly(3.0);
    }
}
