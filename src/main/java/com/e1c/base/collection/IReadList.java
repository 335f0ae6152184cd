/*
 * A read-only list.
 */
package com.e1c.base.collection;

public interface IReadList<T> {

    int knownSize();

    T get(int index);

    /**
     * Returns count items starting at fromIndex.
     */
    IReadList<T> subList(int fromIndex, int count);
}
