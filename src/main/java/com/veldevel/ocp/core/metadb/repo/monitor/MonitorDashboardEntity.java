package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A dashboard of one user, unique by user and uid.
 */
@Data
@Entity
@Table(name = "monitor_dashboard")
public class MonitorDashboardEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long userId;

    /**
     * Unique only per user, so look a dashboard up by userId and uid together.
     */
    private String uid;

    private String title;

    private String description;

    /**
     * The dashboard with its panels, as JSON.
     */
    private String data;

    /**
     * The place in the user's list, from 1.
     */
    @Column(name = "`order`")
    private Integer order;

    /**
     * Both times are set by the callbacks, so values set by hand are overwritten.
     */
    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    /**
     * On insert, create and update times are the same instant.
     */
    @PrePersist
    void touchCreateTime() {
        createTime = OffsetDateTime.now();
        updateTime = createTime;
    }

    /**
     * Leaves createTime untouched on update.
     */
    @PreUpdate
    void touchUpdateTime() {
        updateTime = OffsetDateTime.now();
    }
}
