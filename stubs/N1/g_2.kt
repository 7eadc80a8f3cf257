// Adapter: kotlin.sequences.SequencesKt (map) under a minified name.
package N1

object g_2 {
    @JvmStatic fun d0(sequence: Sequence<*>, transform: Function1<*, *>): Sequence<Any?> =
        sequence.map(H.p_2.uncheckedCast<(Any?) -> Any?>(transform))
}
