// Adapter: graphics.ByteSource/ByteSourceImpl are Compose's Outline and Outline.Rectangle, and
// graphics.DiagnosticsCallback is the ProfileInstaller diagnostics callback, under the names
// lang.util.LanguageUtils uses.
package graphics

import androidx.compose.ui.graphics.Outline

typealias ByteSource = Outline
typealias ByteSourceImpl = Outline.Rectangle

interface DiagnosticsCallback {
    fun reportResult(resultCode: Int, exception: java.io.Serializable?)
    fun reportCompressed()
}
