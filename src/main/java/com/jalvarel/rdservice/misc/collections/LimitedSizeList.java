package com.jalvarel.rdservice.misc.collections;

import java.util.LinkedList;

/**
 * A list that keeps only its newest maxSize items: adding one more drops the oldest.
 */
public class LimitedSizeList<E> extends LinkedList<E> {
    private final int maxSize;

    public LimitedSizeList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E item) {
        boolean added = super.add(item);
        while (size() > maxSize) {
            removeFirst();
        }
        return added;
    }
}
