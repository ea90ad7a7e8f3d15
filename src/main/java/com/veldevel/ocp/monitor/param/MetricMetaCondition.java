package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.VersionTarget;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which metric metas are visible: those fitting the version of the target with this id, or all
 * of them when queryAll is set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricMetaCondition {

    private VersionTarget target;

    /**
     * Ignored when queryAll is set. Otherwise the target with this id supplies the version.
     */
    private Long targetId;

    private boolean queryAll;
}
