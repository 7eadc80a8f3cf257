// Adapter: androidx.compose.ui.input.pointer.HistoricalChange under a minified name (a: uptime, c: the
// position packed in a long).
@file:OptIn(ExperimentalComposeUiApi::class)

package m0

import androidx.compose.ui.ExperimentalComposeUiApi

import androidx.compose.ui.input.pointer.HistoricalChange

class d_2(change: HistoricalChange) {
    @JvmField val a = change.uptimeMillis
    @JvmField val c = s_2.pack(change.position)
}
