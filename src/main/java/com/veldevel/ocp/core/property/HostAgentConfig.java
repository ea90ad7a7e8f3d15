package com.veldevel.ocp.core.property;

import lombok.Data;

/**
 * A host agent config; the id is that of its stored row, null before it is saved.
 */
@Data
public class HostAgentConfig {

    /**
     * A null id makes the mapped entity insert on save rather than update.
     */
    private Long id;

    private String key;

    private String content;
}
