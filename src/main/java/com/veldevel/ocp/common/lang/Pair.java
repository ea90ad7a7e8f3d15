/*
 * Mutable holder of two values with Lombok accessors, equals and hashCode; of is a shorthand
 * constructor.
 */
package com.veldevel.ocp.common.lang;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Two values.
 */
@Data
@AllArgsConstructor
public class Pair<L, R> {

    private L left;

    private R right;

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
