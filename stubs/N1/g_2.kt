// Adapter: kotlin.sequences.SequencesKt (mapNotNull: its callers' mappings give null for the items they
// drop) under a minified name.
package N1

object g_2 {
    @JvmStatic fun d0(sequence: Sequence<*>, transform: Function1<*, *>): Sequence<Any?> =
        sequence.mapNotNull(H.p_2.uncheckedCast<(Any?) -> Any?>(transform))
}
