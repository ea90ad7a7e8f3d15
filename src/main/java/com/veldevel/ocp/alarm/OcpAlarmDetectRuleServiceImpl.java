/*
 * Finds the alarm detect rules whose expression selects a given metric. A database substring
 * search first narrows the rules. Each remaining expression is then parsed as a Prometheus-style
 * query and checked for a selector of exactly that metric.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.core.metadb.repo.alarm.AlarmDetectRuleEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmDetectRuleRepository;
import com.veldevel.ocp.monitor.calculate.parser.OcpPrometheusQlParser;
import com.veldevel.ocp.monitor.calculate.parser.ParseException;
import com.veldevel.ocp.monitor.calculate.parser.TokenMgrError;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.inner.OcpPrometheusParsedInfo;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OcpAlarmDetectRuleServiceImpl implements IOcpAlarmDetectRuleService {

    @Autowired
    private AlarmDetectRuleRepository alarmDetectRuleRepository;

    /**
     * Rules whose expression holds the name are parsed, and those with a selector of the metric
     * are kept; a rule whose expression does not parse is kept on the text match alone.
     */
    @Override
    public List<CheckMetricItemRelationResult.RelatedAlarm> queryRelatedAlarmRulesByMetric(String metric) {
        // The substring search alone also matches longer names that contain the metric, such as
        // "cpu" inside "cpu_usage"; the parse filter below drops those.
        return alarmDetectRuleRepository.findByExpressionContaining(metric).stream()
                .filter(rule -> selectsMetric(rule, metric))
                .map(rule -> CheckMetricItemRelationResult.RelatedAlarm.builder()
                        .id(rule.getId())
                        .alarmType(rule.getAlarmType())
                        .build())
                .collect(Collectors.toList());
    }

    private boolean selectsMetric(AlarmDetectRuleEntity rule, String metric) {
        String expr = rule.getExpression();
        try {
            // Each rule gets a fresh parser over its own text, and the parse tree then fills the
            // parsed info with the items it collects.
            OcpPrometheusParsedInfo info = new OcpPrometheusQlParser(new StringReader(expr)).parse()
                    .parseTree(new OcpPrometheusParsedInfo(expr));
            // Exact comparison, so a rule that only selects a longer name containing this metric
            // is left out.
            return info.getCollectItems().stream().anyMatch(meta -> metric.equals(meta.getMetric()));
        } catch (ParseException | TokenMgrError e) {
            log.warn("Cannot parse the expression of alarm detect rule {}: {}", rule.getId(), e.getMessage());
            // A rule that cannot be parsed stays in the result, so a rule that may still use the
            // metric is reported; the warning names its id.
            return true;
        }
    }
}
