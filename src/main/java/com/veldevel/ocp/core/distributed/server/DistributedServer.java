package com.veldevel.ocp.core.distributed.server;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A node of the service, with the time of its last beat in epoch milliseconds.
 */
@Data
@Entity
@Table(name = "distributed_server")
public class DistributedServer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Together with port, this names one node; each beat looks the row up by that pair.
     */
    private String ip;

    private Integer port;

    /**
     * Stamped by LocalServer.beat with the beating node's clock, then compared against the reading
     * node's clock.
     */
    private Long lastBeatMs;
}
