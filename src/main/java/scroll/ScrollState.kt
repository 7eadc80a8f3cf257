/*
 * Fills an entry passed to g with the list's properties: a key-to-index lookup, a scroll range
 * along the orientation, an optional scroll-to-index action and a viewport length. initScrollState
 * builds the range and the action and runs from init, so g depends on it. Because the lambdas read
 * scrollData and scrollerNode on each call, reassigning those vars changes later results.
 * supportsScrollTo takes effect only when initScrollState runs again.
 */
package scroll

import H.f0_2
import kotlinx.coroutines.launch
import p.V_2
import s0.o0_2
import t0.P_2

class ScrollState(
    var scrollerNode: M1.g_2,
    var scrollData: s.d_2,
    var orientation: V_2,
    var supportsScrollTo: Boolean,
) : T.o_2(), o0_2 {

    override fun t0() = false

    lateinit var scrollAxisRange: z0.i_2

    /**
     * Null when supportsScrollTo was false at the last initScrollState call, and then g adds no
     * scroll action.
     */
    var scrollToItem: ((Int) -> Boolean)? = null

    /**
     * Maps an item key to the index of the item with that key, or -1 when no
     * item has it.
     */
    val indexOfItem: (Any?) -> Int = { key ->
        val scroller = scrollerNode.a() as s.i_2
        var index = -1
        for (i in 0..<scroller.c())
            if (scroller.d(i) == key) {
                // The first matching index wins, so a later duplicate key is never reported.
                index = i
                break
            }
        index
    }

    init {
        initScrollState()
    }

    fun initScrollState() {
        // position estimate: first counter weighted by 500 plus the second counter
        val start = {
            val state = scrollData.a
            ((state.d.b as f0_2).g() * 500 + (state.d.c as f0_2).g())
                .toFloat()
        }

        // Adds 100 to the start position when state.b() is true: counters 2 and 30 give start 1030
        // and end 1130.
        val end = {
            val state = scrollData.a
            ((state.d.b as f0_2).g() * 500 + (state.d.c as f0_2).g())
                .toFloat()
                .let {
                    if (state.b()) it + 100
                    else it
                }
        }

        scrollAxisRange = z0.i_2(start, end)

        scrollToItem = if (!supportsScrollTo) null else l@{ index ->
            val scroller = scrollerNode.a() as s.i_2
            // Valid indices run from 0 up to c(), so with 5 items index 5 throws before any
            // coroutine starts.
            if (index < 0 || index >= scroller.c())
                throw IllegalArgumentException(
                    "Can't scroll to index $index, it is out of bounds [0, ${scroller.c()})"
                )
            s0().launch {
                val state = scrollData.a
                state.a(n.j0_2.Default, s.r_2(state, index, null))
            }
            // Reports success as soon as the scroll is launched, before it completes.
            true
        }
    }

    override fun g(entryA: z0.k_2) {
        z0.r_2.l.a(entryA, true)
        entryA.d(z0.r_2.E, indexOfItem)
        // The vertical orientation stores the range under p and the horizontal one under o.
        if (orientation == V_2.Vertical)
            z0.r_2.p.a(entryA, scrollAxisRange)
        else
            z0.r_2.o.a(entryA, scrollAxisRange)

        // The local copy lets the null check smart-cast a mutable property.
        val scrollToItem = scrollToItem
        if (scrollToItem != null) entryA.d(z0.j_2.f, z0.a_2(null, scrollToItem))

        // viewport size along the orientation, corrected by the layout offsets
        val viewportLength = {
            val state = scrollData.a

            val longPart = if (state.g().n == V_2.Vertical) {
                val size = state.g().q
                // Vertical takes the low 32 bits of the Long returned by d, and horizontal takes
                // the high 32 bits.
                k0.c_2.d(size.e(), size.g()) and 0xFFFFFFFF
            } else {
                val size = state.g().q
                k0.c_2.d(size.e(), size.g()) shr 32
            }
            val viewportSize = longPart.toInt()

            val current = scrollData.a
            (viewportSize - (-current.g().k + current.g().o)).toFloat()
        }
        entryA.d(z0.j_2.A, z0.a_2(null, P_2(11, viewportLength)))
        z0.r_2.f.a(entryA, z0.b_2(-1, 1))
    }
}
