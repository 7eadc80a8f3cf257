// Adapter: kotlin.collections list helpers under an invented name (getOrNull, toSet).
package app.voice;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionOps {
    public static java.util.Set toSet(Iterable items) {
        return CollectionsKt.toSet(items);
    }

    public static Object getAt(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
