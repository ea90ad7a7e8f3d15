package com.veldevel.ocp.core.sharding.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A node that holds resources: its id and its name, ip:port.
 */
@Data
@AllArgsConstructor
public class ShardingConsumer {

    private Long id;

    private String name;
}
