package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.VectorSelectorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label matcher of a metric query: key, value and how they match.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String labelKey;

    private String labelValue;

    /**
     * Defaults to equality. The two-argument constructor keeps this default, while the all-args
     * constructor sets the field as given.
     */
    private VectorSelectorType labelMatch = VectorSelectorType.MATCH_EQ;

    public OcpPrometheusLabel(String labelKey, String labelValue) {
        this.labelKey = labelKey;
        this.labelValue = labelValue;
    }
}
