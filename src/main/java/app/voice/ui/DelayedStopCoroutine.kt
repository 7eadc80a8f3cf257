/*
 * When requested, waits 50 ms, then calls player.b() and then onStopped.
 */
package app.voice.ui

import kotlinx.coroutines.delay

suspend fun delayedStopCoroutine(requested: Boolean, player: Y.p_2, onStopped: () -> Unit) {
    if (requested) {
        delay(50L)
        player.b()
        onStopped()
    }
}
