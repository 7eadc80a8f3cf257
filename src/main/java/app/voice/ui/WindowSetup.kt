package app.voice.ui

import android.app.Activity
import android.view.WindowManager

/** Window setup of the settings activities, done before their creation so the first layout has it. */
object WindowSetup {
    /** The window resizes for the soft keyboard, so the dictionary editor's fields stay in view. */
    @JvmStatic fun configure(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
