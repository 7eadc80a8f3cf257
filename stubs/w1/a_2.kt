// Adapter: kotlin.comparisons' compareBy(vararg selectors) comparator under a minified name.
package w1

class a_2(private val selectors: Array<out Function1<*, *>>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValuesBy(a, b, *H.p_2.uncheckedCast<Array<(Any?) -> Comparable<*>?>>(selectors))
}
