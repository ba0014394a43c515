// Stands in for com.sebbia.utils.ReverseComparator (no registry serves it): the given comparator's reverse order.
package com.sebbia.utils;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T> {
    private final Comparator<T> comparator;

    public ReverseComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(T object1, T object2) {
        return comparator.compare(object2, object1);
    }
}
