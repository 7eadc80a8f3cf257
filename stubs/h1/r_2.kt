// Adapter: androidx.emoji2.text.FontRequestEmojiCompatConfig (from its metadata loader) under a minified name.
package h1

import androidx.emoji2.text.FontRequestEmojiCompatConfig

class r_2(loader: q_2) : FontRequestEmojiCompatConfig(loader.context, loader.request)
