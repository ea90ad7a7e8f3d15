package com.veldevel.ocp.monitor.model.dashboard;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dashboard of the signed-in user; an overview of it has no panels.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorDashboard {

    private Long id;

    private String uid;

    private String title;

    private String description;

    /**
     * The place in the user's list, from 1.
     */
    private Integer order;

    /**
     * Left unset in an overview, so readers must allow for null.
     */
    private List<Panel> panels;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
