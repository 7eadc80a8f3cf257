// Adapter: the restore lambda of the lazy-list saveable state holder's Saver (a library lambda, kind 1)
// under a minified name.
package scroll

import androidx.compose.runtime.saveable.SaveableStateRegistry

class F_2(private val registry: SaveableStateRegistry?, kind: Int) : (Any?) -> Any? {
    override fun invoke(restored: Any?): Any? = H_2(registry, H.p_2.uncheckedCast(restored))
}
