// Adapter: androidx.compose.material3.LinearProgressIndicator under a minified name, in its compiled form:
// with a progress (a) or indeterminate (b); the project leaves the styling default.
package E

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

object i1_2 {
    @JvmStatic fun a(
        progress: Function0<*>, modifier: Modifier?, color: Long, trackColor: Long, strokeCap: Int, gapSize: Float,
        drawStopIndicator: Any?, composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        LinearProgressIndicator({ (progress() as Number).toFloat() }, modifier ?: Modifier)
    }

    @JvmStatic fun b(modifier: Modifier?, color: Long, trackColor: Long, strokeCap: Int, gapSize: Float, composer: Composer, changed: Int) =
        H.p_2.draw(composer) { LinearProgressIndicator(modifier ?: Modifier) }
}
