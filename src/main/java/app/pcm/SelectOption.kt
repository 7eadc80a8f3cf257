package app.pcm

/** A dropdown item's click (kind 4): the option's value goes to [onValueChange] and the menu closes. */
class SelectOption(
    private val onValueChange: Function1<*, *>,
    private val value: Any?,
    private val expanded: H.b0_2,
    private val kind: Int,
) : G1.a_2<Any?> {
    override fun a(): Any? {
        H.p_2.uncheckedCast<(Any?) -> Any?>(onValueChange)(value)
        expanded.value = false
        return Unit
    }
}
