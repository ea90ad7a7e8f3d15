package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

/**
 * A failure the caller could not have avoided; args describe it, and a Throwable among them
 * becomes the cause.
 */
@Getter
public class UnexpectedException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    public UnexpectedException(ErrorCodes errorCode, Object... args) {
        super(errorCode + " " + Arrays.toString(args));
        this.errorCode = errorCode;
        this.args = args;
        // Only the first Throwable in args becomes the cause; later ones appear only in args and
        // the message. With no Throwable, there is no cause.
        Arrays.stream(args).filter(Throwable.class::isInstance).findFirst()
                .ifPresent(cause -> initCause((Throwable) cause));
    }
}
