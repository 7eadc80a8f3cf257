// Adapter: the save lambda of the lazy-list saveable state holder's Saver (a library lambda) under a
// minified name.
package t

import androidx.compose.runtime.saveable.SaverScope

object G_2 {
    @JvmField val e: (SaverScope, scroll.H_2) -> Any? = { _, holder -> holder.performSave().ifEmpty { null } }
}
