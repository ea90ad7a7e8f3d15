package com.veldevel.ocp.alarm.model;

import java.util.Map;

import lombok.Data;

/**
 * An alarm raised on a target, with its level (1 the most severe) and labels.
 */
@Data
public class OcpAlarm {

    private Long id;

    private String target;

    private Integer level;

    /**
     * Null when the stored label text is null or unreadable.
     */
    private Map<String, Object> labels;
}
