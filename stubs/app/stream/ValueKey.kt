// Adapter: a keyframe value with its easing (Compose's KeyframesSpec entity, whose constructor is
// internal) and LinearEasing, under the names app.parse.ParseState uses.
package app.stream

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing

class ValueKey(val value: Any?, val easing: Easing)

object StreamCallbacks {
    @JvmField
    val DEFAULT: Easing = LinearEasing
}
