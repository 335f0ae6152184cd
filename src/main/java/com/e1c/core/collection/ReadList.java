/*
 * IReadList over a java.util.List; toString prints the items as a List does.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IReadList;

import java.util.List;

public class ReadList<T> implements IReadList<T> {

    protected final List<T> items;

    /**
     * Wraps the given list without copying it, so later changes to that list show through this
     * view.
     */
    public ReadList(List<T> items) {
        this.items = items;
    }

    public static <T> ReadList<T> empty() {
        return new ReadList<>(List.of());
    }

    @Override
    public int knownSize() {
        return items.size();
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public IReadList<T> subList(int fromIndex, int count) {
        // count is a length, not an end index: subList(2, 3) covers items 2, 3 and 4, and a
        // fromIndex plus count beyond the size throws as List.subList does.
        return new ReadList<>(items.subList(fromIndex, fromIndex + count));
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
