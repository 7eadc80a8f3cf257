// Adapter: emoji2's DefaultEmojiCompatConfig.create (the font-provider config, null when the device
// has none) under an invented name; its loader is the config's metadata loader (app.worker.PhraseCache).
package app.fonts

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.worker.PhraseCache

class EmojiFontConfig(val config: FontRequestEmojiCompatConfig) {
    val loader = PhraseCache(config)
}

fun Context.findEmojiFontProvider(): EmojiFontConfig? = DefaultEmojiCompatConfig.create(this)?.let(::EmojiFontConfig)
