package app.voice.ui

import androidx.compose.runtime.MutableState
import tts.vocalizer.voice.VoiceEntry

/**
 * A more-options row's click (kinds 1..3: language detection, pronunciation, diagnostics): more
 * options closes, [page] opens, and [returnToMoreOptions] makes back return to more options.
 */
class DetectionCallback(
    private val returnToMoreOptions: MutableState<Boolean>,
    private val moreOptions: MutableState<Boolean>,
    private val page: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        returnToMoreOptions.value = true
        moreOptions.value = false
        page.value = true
    }
}

/**
 * An action bound to one item: kinds 0..2 hand [second] to the callback [first] (edit or delete a
 * dictionary entry, download a package); kind 3 puts the item [first] into the state [second] (the
 * catalog voice whose package choice opens).
 */
class ItemAction(private val first: Any?, private val kind: Int, private val second: Any?) : G1.a_2<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun a(): Any? {
        if (kind == 3) (second as MutableState<Any?>).value = first else (first as (Any?) -> Any?)(second)
        return Unit
    }
}

/**
 * A button of the import dialog: the dialog closes ([dialog] false) and the picker starts, for a
 * voice-pack file (kind 0) or a folder of voices (kind 1).
 */
class LaunchPicker(private val launcher: c.h_2, private val dialog: MutableState<Any?>, private val kind: Int) : G1.a_2<Any?> {
    override fun a(): Any? {
        dialog.value = false
        launcher.launch(if (kind == 0) arrayOf("application/zip", "application/x-msi", "application/octet-stream") else null)
        return Unit
    }
}

/** The top bar's back button on a dictionary chooser: both choosers close and the editor reopens. */
class DownloadStateAction(
    private val otherChooser: MutableState<*>,
    private val chooser: MutableState<Boolean>,
    private val editor: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (otherChooser as MutableState<Boolean>).value = false
        chooser.value = false
        editor.value = true
    }
}
/** Previews [entry] through the app's engine; a message about why it could not start goes to [onMessage]. */
class VoiceEntryAction(private val entry: VoiceEntry?, private val onMessage: (Any?) -> Any?, private val previewer: SpeechPreviewer) : () -> Unit {
    constructor(onMessage: (Any?) -> Any?, previewer: SpeechPreviewer, entry: VoiceEntry) : this(entry, onMessage, previewer)

    override fun invoke() {
        val message = previewer.previewVoice(entry ?: return)
        if (message.isNotEmpty()) onMessage(message)
    }
}
