// Adapter: androidx.compose.runtime.DisposableEffectResult under a minified name (a: dispose).
package H

import androidx.compose.runtime.DisposableEffectResult

interface G_2 : DisposableEffectResult {
    fun a()

    override fun dispose() = a()
}
