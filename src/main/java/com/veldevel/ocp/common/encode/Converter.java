package com.veldevel.ocp.common.encode;

/**
 * Two-way conversion between a left and a right representation.
 */
public interface Converter<L, R> {

    /**
     * DoubleArrayToByteArrayConverter round-trips: left to right and back gives the same doubles.
     */
    R convertToRight(L left);

    L convertToLeft(R right);
}
