/*
 * Maps ocp_alarm rows that OcpAlarmRepository pages through.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An alarm raised on a target; labels is a JSON object.
 */
@Data
@Entity
@Table(name = "ocp_alarm")
public class OcpAlarmEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by constant name, so renaming an OcpAppType or OcpAlarmScope constant no longer
     * matches stored rows.
     */
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;

    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;

    private String target;

    private Integer level;

    private String labels;

    /**
     * Only rows holding true come back from the repository query; null and false are left out.
     */
    private Boolean active;
}
