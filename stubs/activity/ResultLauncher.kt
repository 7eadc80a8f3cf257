// Adapter: androidx.activity.result.ActivityResultLauncher under an invented readable name; wraps the
// launcher that registerForActivityResult returns.
package activity

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityOptionsCompat

class ResultLauncher(val launcher: ActivityResultLauncher<Any?>) : ActivityResultLauncher<Any?>() {
    override fun launch(input: Any?, options: ActivityOptionsCompat?) = launcher.launch(input, options)

    override fun unregister() = launcher.unregister()

    override val contract get() = launcher.contract
}
