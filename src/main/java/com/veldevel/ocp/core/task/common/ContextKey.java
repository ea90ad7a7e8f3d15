package com.veldevel.ocp.core.task.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names of the values that tasks pass to their nodes.
 */
@Getter
@AllArgsConstructor
public enum ContextKey {
    HOST_IDS("host_ids"),
    CUSTOM_COLLECT_CONFIG_ITEMS_KEY("custom_collect_config_items_key"),
    CUSTOM_COLLECT_CONFIG_ITEMS_CONTENT_JSON("custom_collect_config_items_content_json"),
    ;

    private final String value;
}
