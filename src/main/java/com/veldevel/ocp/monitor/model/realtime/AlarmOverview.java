package com.veldevel.ocp.monitor.model.realtime;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Data;

/**
 * Active alarm counts by level of each kind of resource of a cluster; hostAlarms counts each host
 * of its servers and proxy servers once, the two lists before it count them per role.
 */
@Data
public class AlarmOverview {

    private List<RealtimeAlarms> obClusterAlarms;

    private List<RealtimeAlarms> obServerAlarms;

    private List<RealtimeAlarms> obTenantAlarms;

    private List<RealtimeAlarms> observerHostAlarms;

    private List<RealtimeAlarms> obproxyServerHostAlarms;

    private List<RealtimeAlarms> hostAlarms;

    private List<RealtimeAlarms> obProxyClusterAlarms;

    /**
     * Proxy server alarms by proxy cluster id.
     */
    private Map<Long, List<RealtimeAlarms>> obProxyServerAlarmsMap;

    /**
     * All active alarms of the cluster, each host counted once; set by countAlarms.
     */
    private int totalAlarmCount;

    /**
     * Sums the counts of the cluster, servers, tenants, hosts, proxy clusters and proxy servers.
     */
    public void countAlarms() {
        // Leaves out observerHostAlarms and obproxyServerHostAlarms, which hostAlarms already
        // covers; adding them would count a host twice. Every list and the map must be non-null,
        // and each alarmCount must be set, or this throws.
        totalAlarmCount = Stream.concat(
                        Stream.of(obClusterAlarms, obServerAlarms, obTenantAlarms, hostAlarms, obProxyClusterAlarms),
                        obProxyServerAlarmsMap.values().stream())
                .flatMap(List::stream)
                .mapToInt(RealtimeAlarms::getAlarmCount)
                .sum();
    }
}
