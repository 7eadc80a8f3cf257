// Adapter: kotlin.collections list helpers under an invented name.
package app.voice;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionOps {
    public static Object getAt(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
