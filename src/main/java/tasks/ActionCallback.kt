package tasks

import app.download.CancellationToken
import app.langid.PackOperation

/**
 * One language-model pack operation as ModelManager runs it, with its own cancellation; cleanup
 * asks a cancel to remove a partial download.
 */
class ActionCallback(val kind: PackOperation, val cleanup: Boolean) {
    val cancellation = CancellationToken()
}
