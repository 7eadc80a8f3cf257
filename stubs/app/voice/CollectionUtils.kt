// Adapter: kotlin.collections' collectionSizeOrDefault(10) under an invented readable name (both names
// the project calls it by).
package app.voice

object CollectionUtils {
    @JvmStatic fun collectionSize(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10

    @JvmStatic fun estimatedSize(items: Iterable<*>): Int = collectionSize(items)
}
