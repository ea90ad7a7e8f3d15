package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.apache.commons.lang3.ArrayUtils;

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

    /**
     * An IllegalArgumentException with the code and args.
     */
    public static IllegalArgumentException newException(ErrorCodes errorCode, Object... args) {
        return new IllegalArgumentException(errorCode, args);
    }

    /**
     * Throws an IllegalArgumentException with the code and args unless the expression holds.
     */
    public static void illegalArgs(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * Throws an UnexpectedException with the message and args unless the expression holds.
     */
    public static void unExpected(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, ArrayUtils.insert(0, args, message));
        }
    }
}
