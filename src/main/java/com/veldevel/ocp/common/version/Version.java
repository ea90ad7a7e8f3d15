package com.veldevel.ocp.common.version;

/**
 * Server versions such as "4.2.1.0" or "3.1.2-bp1".
 */
public final class Version {

    private Version() {
    }

    /**
     * Compares part by part, parts split at ".", "-" and "_": numbers by value, other parts as
     * text; a missing part counts as 0. Negative, zero or positive as a is below, equal to or above b.
     */
    public static int compareFullVersion(String a, String b) {
        // Null input throws. "3.1.2-bp1" against "3.1.2": the fourth parts "bp1" and "0" compare
        // as text, so the first is higher.
        String[] left = a.split("[.\\-_]");
        String[] right = b.split("[.\\-_]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            // Numbers compare by value, so "10" beats "9", though as text it would not.
            int result = l.matches("\\d+") && r.matches("\\d+")
                    ? Long.compare(Long.parseLong(l), Long.parseLong(r))
                    : l.compareTo(r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
