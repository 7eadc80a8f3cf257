// Adapter: kotlin.collections.EmptySet under an invented readable name.
package app.voice

object EmptySets {
    @JvmField val EMPTY: Set<Nothing> = emptySet()
}
