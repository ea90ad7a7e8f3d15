package com.veldevel.ocp.monitor.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the placeholders of metric item expressions: @LABELS (label matchers), @GBLABELS (group-by
 * labels) and @INTERVAL (range).
 */
public class MetricExprUtils {

    private MetricExprUtils() {
    }

    /**
     * Fills in values that make a complete expression to check: no label matchers, no group-by
     * labels and a one-minute range.
     */
    public static String getSimpleFilledExpression(String expr) {
        // For example, rate(x{@LABELS}[@INTERVAL]) becomes rate(x{}[1m]).
        return getFilledGrafanaExpr(expr, "", "", "1m");
    }

    public static String getFilledGrafanaExpr(String expr, String labelStr, String groupStr, String interval) {
        String filled = fill(expr, "@GBLABELS", groupStr);
        filled = fill(filled, "@LABELS", labelStr);
        return fill(filled, "@INTERVAL", interval);
    }

    /**
     * An empty value also takes away one comma next to the placeholder, so that {a="1",@LABELS}
     * becomes {a="1"} and by (app,@GBLABELS) becomes by (app).
     */
    private static String fill(String expr, String placeholder, String value) {
        if (StringUtils.isEmpty(value)) {
            // The placeholder goes into the regex unescaped, so placeholders must hold no regex
            // metacharacters. For example, "a , @LABELS" loses " , @LABELS".
            expr = expr.replaceAll("\\s*,\\s*" + placeholder, "").replaceAll(placeholder + "\\s*,\\s*", "");
        }
        // A null value fills as an empty string.
        return expr.replace(placeholder, StringUtils.defaultString(value));
    }
}
