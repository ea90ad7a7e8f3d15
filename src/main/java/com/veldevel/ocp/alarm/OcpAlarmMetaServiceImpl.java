/*
 * Registers a metric meta as an alarmable metric for an app type and scope, and removes alarmable
 * metrics by name.
 */
package com.veldevel.ocp.alarm;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;

import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmMetricEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmMetricRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmMetaServiceImpl implements IOcpAlarmMetaService {

    @Autowired
    private AlarmMetricRepository alarmMetricRepository;

    @Autowired
    private MetricMetaRepository metricMetaRepository;

    @Override
    public OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric param) {
        // An unknown meta id throws NotFoundException carrying that id, so nothing is saved.
        MetricMetaEntity meta = metricMetaRepository.findById(param.getMetricMetaId())
                .orElseThrow(() -> new NotFoundException(COMMON_NOT_FOUND, param.getMetricMetaId()));
        AlarmMetricEntity entity = new AlarmMetricEntity();
        entity.setMetricMetaId(meta.getId());
        // The alarm metric is named by the meta's key, which is the name deleteByMetricName later
        // matches.
        entity.setName(meta.getKey());
        entity.setAppType(param.getAppType());
        entity.setScope(param.getScope());
        alarmMetricRepository.save(entity);
        // The returned object carries none of the saved entity's fields.
        return new OcpAlarmMetricMeta();
    }

    @Override
    public void deleteByMetricName(String metricName) {
        // Removes every alarm metric stored under exactly this name.
        alarmMetricRepository.deleteByName(metricName);
    }
}
