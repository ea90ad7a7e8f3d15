package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The SQL that gathers a collect item and the server versions it runs on ("~" for no bound).
 */
@Data
@Entity
@Table(name = "monitor_collect_item_detail")
public class MonitorCollectItemDetailEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Several detail rows can share an item's name; findByName returns all of them.
     */
    private String name;

    private String minObVersion;

    private String maxObVersion;

    private String collectSql;

    private String conditions;
}
