// Adapters: emoji2's FontRequestMetadataLoader (its lock, loading executor and load) under an invented
// name, over the library config's own loader; and the callback of the background default loader, which
// hands the result on and shuts its executor down (FontLoadCallback).
package app.worker

import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class PhraseCache(private val config: FontRequestEmojiCompatConfig) {
    val lock = Any()
    var executor: Executor? = null
        set(value) {
            field = value
            if (value != null) config.setLoadingExecutor(value)
        }

    fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        val loader = EmojiCompat.Config::class.java.getDeclaredMethod("getMetadataRepoLoader").apply { isAccessible = true }
        (loader.invoke(config) as EmojiCompat.MetadataRepoLoader).load(callback)
    }
}

class FontLoadCallback(private val callback: EmojiCompat.MetadataRepoLoaderCallback, private val executor: ThreadPoolExecutor) :
    EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try { callback.onLoaded(metadataRepo) } finally { executor.shutdown() }
    }

    override fun onFailed(throwable: Throwable?) {
        try { callback.onFailed(throwable) } finally { executor.shutdown() }
    }
}
