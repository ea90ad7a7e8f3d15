/*
 * Carries an error code and its args; extending java.lang.IllegalArgumentException lets handlers
 * of that type catch it too.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

/**
 * A request argument is not acceptable; args name it.
 */
@Getter
public class IllegalArgumentException extends java.lang.IllegalArgumentException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        // For example, args ("name", 5) append " [name, 5]" after the code.
        super(errorCode + " " + Arrays.toString(args));
        this.errorCode = errorCode;
        this.args = args;
    }
}
