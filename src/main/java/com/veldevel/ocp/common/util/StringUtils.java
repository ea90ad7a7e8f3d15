package com.veldevel.ocp.common.util;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        // Only null and "" are empty; whitespace is not.
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }

    public static boolean isNotBlank(CharSequence text) {
        // Null, "" and whitespace-only text are all blank.
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }

    /**
     * True when text holds search, ignoring case; false when either is null.
     */
    public static boolean containsIgnoreCase(CharSequence text, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(text, search);
    }

    /**
     * The elements' texts one after another, with no separator.
     */
    public static String join(Object[] array) {
        // A null array gives null; null elements add nothing.
        return org.apache.commons.lang3.StringUtils.join(array);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Two nulls are equal; null never equals a non-null value.
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * The text with every occurrence of search replaced; null stays null.
     */
    public static String replace(String text, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, search, replacement);
    }
}
