package app.dictionary

import app.progress.ProgressListener

/**
 * Hands the byte progress of one download on to [onBytes] (kind 2), after [check] has had the
 * chance to stop a cancelled download.
 */
class DictionaryCallback(val check: () -> Any?, val kind: Int, val onBytes: (Any?) -> Any?) : ProgressListener {
    override fun report(bytes: Long, total: Long, done: Boolean) {
        check()
        onBytes(bytes)
    }
}
