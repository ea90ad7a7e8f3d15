package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * An expression template for collect items of a feature; @COLLECTITEM stands for the collect item.
 */
@Data
@Entity
@Table(name = "monitor_metric_expr_template")
public class MonitorMetricExprTemplateEntity {

    /**
     * The database assigns ids on insert, and findTemplatesByFeature orders by them as save order.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by CollectItemFeature name; renaming a constant leaves its templates unmatched.
     */
    @Enumerated(EnumType.STRING)
    private CollectItemFeature feature;

    private String template;
}
