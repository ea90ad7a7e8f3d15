package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

/**
 * A resource that was asked for does not exist; args name it.
 */
@Getter
public class NotFoundException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    /**
     * Unchecked, so it passes through callers with no throws clause. Its message has the same form
     * as the other exceptions here.
     */
    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode + " " + Arrays.toString(args));
        this.errorCode = errorCode;
        this.args = args;
    }
}
