/*
 * Spring Boot integration test of the async compute stores: value arrays written and read back per
 * series, start and interval, and measurement names mapped to ids. Both tables are emptied before
 * each test, so the expected counts hold exactly.
 */
package com.veldevel.ocp.monitor.storage;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.monitor.entity.MeasurementKeyId;
import com.veldevel.ocp.monitor.model.storage.ValueNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AsyncComputeStorageTest {

    @Autowired
    private AsyncComputeDataDao asyncComputeDataDao;
    @Autowired
    private MeasurementIdPersistent measurementIdPersistent;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("DELETE FROM metric_data_async");
        jdbcTemplate.update("DELETE FROM async_compute_metric_measurement");
    }

    /**
     * Every node has interval 60 and a trailing 9L that the last argument of get must match; a
     * lookup with 8 finds nothing.
     */
    private static ValueNode node(long recordId, long start, double... values) {
        return new ValueNode(recordId, start, values, 60, 9L);
    }

    @Test
    void writeFallsBackToReplaceAndValuesComeBackAsWritten() {
        assertThat(asyncComputeDataDao.write(List.of(node(1, 0, 1.5, -2.0), node(2, 0, 3.0)))).isEqualTo(2);
        assertThat(asyncComputeDataDao.get(1, 0, 60, 9).getValues()).containsExactly(1.5, -2.0);
        assertThat(asyncComputeDataDao.get(1, 0, 60, 8)).isNull();

        // the plain INSERT clashes on the key, so the batch is rerun as REPLACE
        asyncComputeDataDao.write(List.of(node(1, 0, 7.0, Double.NaN)));
        ValueNode replaced = asyncComputeDataDao.get(1, 0, 60, 9);
        // NaN survives the round trip and replaces the old 1.5, -2.0, while the series id and
        // interval come back unchanged.
        assertThat(replaced.getValues()).containsExactly(7.0, Double.NaN);
        assertThat(replaced.getSeriesId()).isEqualTo(1L);
        assertThat(replaced.getInterval()).isEqualTo(60);

        // Overwrites series 2 at start 0 with 4.0 and adds a row at start 3600.
        asyncComputeDataDao.writeReplace(List.of(node(2, 0, 4.0), node(2, 3600, 5.0)));
        Map<Long, List<ValueNode>> scanned = asyncComputeDataDao.scan(List.of(1L, 2L, 3L), 0L, 3600L, 60L);
        // Series 3 has no rows and is left out of the map rather than mapped to an empty list.
        assertThat(scanned).containsOnlyKeys(1L, 2L);
        // Both starts 0 and 3600 come back, so a scan from 0 to 3600 includes its end.
        assertThat(scanned.get(2L)).extracting(n -> n.getValues()[0]).containsExactlyInAnyOrder(4.0, 5.0);
        // From start 1 only the row at 3600 remains, since 0 is below the range.
        assertThat(asyncComputeDataDao.scan(2L, 1L, 3600L, 60L)).hasSize(1);
        assertThat(asyncComputeDataDao.scan(3L, 0L, 3600L, 60L)).isEmpty();
    }

    @Test
    void measurementIdsAreReplacedQueriedAndPagedInIdOrder() {
        assertThat(measurementIdPersistent.queryMeasurementId("cpu")).isNull();
        measurementIdPersistent.replaceMeasurement("cpu", 5L);
        measurementIdPersistent.replaceMeasurement("mem", 2L);
        measurementIdPersistent.replaceMeasurement("disk", 9L);
        // A second replace of cpu moves it from 5 to 7 instead of adding a row, which is why the
        // full fetch below counts three.
        measurementIdPersistent.replaceMeasurement("cpu", 7L);
        assertThat(measurementIdPersistent.queryMeasurementId("cpu")).isEqualTo(7L);

        // Returns ids strictly above 2, ascending, at most 2 of them: mem with id 2 is left out,
        // leaving 7 for cpu and 9 for disk.
        List<MeasurementKeyId> page = measurementIdPersistent.fetchAfterId(2L, 2);
        assertThat(page).extracting(MeasurementKeyId::getMeasurementId).containsExactly(7L, 9L);
        assertThat(page).extracting(MeasurementKeyId::getMeasurement).containsExactly("cpu", "disk");
        assertThat(measurementIdPersistent.fetchAfterId(0L, 10)).hasSize(3);
    }
}
