// Adapter: androidx.emoji2's DefaultEmojiCompatConfigHelper_API28 under a minified name.
package h1

import androidx.emoji2.text.DefaultEmojiCompatConfig

class c_2(kind: Int, flag: Boolean) : G0.a_2(kind, flag) {
    override val helper = DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
}
