/*
 * Holds two pause switches for the rule-based cleanup of unused series, one for deletable and one
 * for deprecated series. Each is false unless its property is set, and RefreshScope lets a config
 * refresh rebuild the bean with new values.
 */
package com.veldevel.ocp.monitor.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
@Getter
public class SeriesIdCleanProperties {

    public final static String DELETABLE_CLEAN_PAUSED_KEY =
            "ocp.monitor.clean-unused-series-by-rules.deletable.paused";
    public final static String DEPRECATED_CLEAN_PAUSED_KEY =
            "ocp.monitor.clean-unused-series-by-rules.deprecated.paused";

    @Value("${" + DELETABLE_CLEAN_PAUSED_KEY + ":false}")
    private boolean deletablePaused;

    @Value("${" + DEPRECATED_CLEAN_PAUSED_KEY + ":false}")
    private boolean deprecatedPaused;

}
