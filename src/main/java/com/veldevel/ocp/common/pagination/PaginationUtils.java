package com.veldevel.ocp.common.pagination;

import java.util.List;

import lombok.Value;

/**
 * Pages lists held in memory.
 */
public final class PaginationUtils {

    private PaginationUtils() {
    }

    /**
     * The items of page pageNumber (from 0) of pageSize items; empty past the end.
     */
    public static <T> Paging<T> paging(List<T> list, int pageNumber, int pageSize) {
        // Long math keeps pageNumber * pageSize from overflowing. Page 2 of size 10 over 25 items
        // runs from 20 to 25.
        int from = (int) Math.min((long) pageNumber * pageSize, list.size());
        int to = (int) Math.min((long) from + pageSize, list.size());
        // The page is a view of the list, not a copy; a negative number or size makes subList
        // throw.
        return new Paging<>(list.subList(from, to));
    }

    /**
     * One page of a list.
     */
    @Value
    public static class Paging<T> {
        List<T> list;
    }
}
