/*
 * Read-only projection that Spring Data fills with a dashboard's summary columns, leaving its
 * panels unloaded.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.time.OffsetDateTime;

/**
 * A dashboard without its panels.
 */
public interface MonitorDashboardOverview {

    Long getId();

    String getUid();

    String getTitle();

    String getDescription();

    Integer getOrder();

    OffsetDateTime getCreateTime();

    OffsetDateTime getUpdateTime();
}
