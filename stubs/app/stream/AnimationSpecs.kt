// Adapters: Compose's duration-based animation spec (p0), a tween of floats (E_2), its easing (z_2)
// and an animation vector (s_2) under the minified names app.tts.service.BufferedSequence uses.
package app.stream

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FloatTweenSpec

class s_2(@JvmField val vector: AnimationVector)

fun interface z_2 : Easing

class E_2(duration: Int, delay: Int, easing: z_2) {
    @JvmField val spec = FloatTweenSpec(duration, delay, easing)
}

interface p0 {
    fun i(): Int
    fun l(): Int
    fun e(playTimeNanos: Long, initial: s_2, target: s_2, initialVelocity: s_2): s_2
    fun g(playTimeNanos: Long, initial: s_2, target: s_2, initialVelocity: s_2): s_2
}
