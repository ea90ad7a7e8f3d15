/*
 * Converts between double arrays and their packed big-endian byte form, passing null through in
 * both directions.
 */
package com.veldevel.ocp.common.encode;

import java.nio.ByteBuffer;

/**
 * Packs each double into eight big-endian bytes, in array order.
 */
public class DoubleArrayToByteArrayConverter implements Converter<double[], byte[]> {

    @Override
    public byte[] convertToRight(double[] values) {
        if (values == null) {
            return null;
        }
        // Eight bytes per value, so three doubles take 24 bytes; ByteBuffer defaults to
        // big-endian.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * Double.BYTES);
        buffer.asDoubleBuffer().put(values);
        return buffer.array();
    }

    @Override
    public double[] convertToLeft(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Integer division drops trailing bytes short of a full double: 20 bytes yield two values.
        double[] values = new double[bytes.length / Double.BYTES];
        ByteBuffer.wrap(bytes).asDoubleBuffer().get(values);
        return values;
    }
}
