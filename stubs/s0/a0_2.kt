// Adapter: the initialiser of the lazy-list saveable state holder (a library lambda, kind 1) under a
// minified name.
package s0

import androidx.compose.runtime.saveable.SaveableStateRegistry

class a0_2(kind: Int, private val registry: SaveableStateRegistry?) : G1.a_2<scroll.H_2> {
    override fun a() = scroll.H_2(registry, emptyMap<String, List<Any?>>())
}
