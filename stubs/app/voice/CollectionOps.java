// Adapter: kotlin.collections list helpers under an invented name (getOrNull, toSet, the index checks).
package app.voice;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionOps {
    /** The items as a new mutable set (kotlin's toMutableSet: the caller adds to it). */
    public static java.util.Set toSet(Iterable items) {
        return CollectionsKt.toMutableSet(items);
    }

    /** AbstractList's position check (0..size); returns the index. */
    public static int checkPositionIndex(int index, List list) {
        if (index < 0 || index > list.size()) throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        return index;
    }

    /** AbstractList's element check (0..size-1); returns the index. */
    public static int checkElementIndex(int index, List list) {
        if (index < 0 || index >= list.size()) throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.size());
        return index;
    }

    public static Object getAt(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
