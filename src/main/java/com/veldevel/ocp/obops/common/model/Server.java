package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import lombok.Data;

/**
 * A server of a cluster zone.
 */
@Data
public class Server {

    private Long id;

    private String ip;

    private Integer port;

    private ObServerStatus status;
}
