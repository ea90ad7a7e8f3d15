package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * An exception of the given type made by its (ErrorCodes, Object...) constructor.
     */
    public static <T extends RuntimeException> T newException(Class<T> type, ErrorCodes errorCode,
            Object... args) {
        try {
            return type.getConstructor(ErrorCodes.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + " for " + errorCode, e);
        }
    }
}
