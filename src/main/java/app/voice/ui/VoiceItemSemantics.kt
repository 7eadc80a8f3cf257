/*
 * Builds the accessibility semantics for a voice row in one of two shapes, picked by which
 * constructor ran: kind 0 for a row that may carry a download, kind 1 for a row with edit and
 * remove actions. The constructor stores the fields, and invoke later writes them onto the
 * semantics receiver, reading payload and onAction according to kind.
 */
package app.voice.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import app.voice2.DownloadProgress

class VoiceItemSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    /**
     * Set to 0 by the download constructor and 1 by the edit/remove constructor; invoke branches
     * on it to know how payload and onAction must be cast.
     */
    val kind: Int

    val voiceName: String
    /**
     * Holds the download object for kind 0 and the remove callback for kind 1.
     */
    val payload: Any?
    val onAction: Function0<*>?
    val isChosen: Boolean

    constructor(voiceName: String, download: t1.f_2<*, *>?, isSelected: Boolean, onAction: G1.a_2<*>?) {
        this.kind = 0
        this.voiceName = voiceName
        this.payload = download
        this.onAction = onAction
        this.isChosen = isSelected
    }

    constructor(isSelected: Boolean, voiceName: String, onEdit: () -> Unit, onRemove: () -> Unit) {
        this.kind = 1
        this.isChosen = isSelected
        this.voiceName = voiceName
        this.onAction = onEdit
        this.payload = onRemove
    }

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        if (kind == 0) {
            receiver.contentDescription = voiceName
            receiver.role = Role.Button
            val download = payload as t1.f_2<*, *>?
            val onClick = onAction
            if (download != null) {
                val progress = download.e as DownloadProgress
                if (isChosen) {
                    val stringBuilder = StringBuilder()
                    val fraction = progress.fraction
                    // The percent is fraction times 100, truncated and then clamped: 0.425 gives
                    // "42%", a null fraction gives "0%", and 1.3 gives "100%".
                    receiver.stateDescription = stringBuilder.append(((fraction ?: 0.0f) * 100.0f).toInt().coerceIn(0, 100))
                            .append('%').toString()
                    receiver.onClick("停止下载", ActionRunner(onClick as G1.a_2<*>, 3) as () -> Boolean)
                } else {
                    receiver.stateDescription = "正在安装"
                }
            } else {
                // With no download, no state description is set and the click only offers choosing
                // a version.
                receiver.onClick("选择下载版本", ActionRunner(onClick as G1.a_2<*>, 4) as () -> Boolean)
            }
        } else {
            if (isChosen) {
                receiver.stateDescription = "已选定"
            }
            @Suppress("UNCHECKED_CAST")
            val onRemove = payload as () -> Unit
            val onEdit = onAction
            // Kind 1 exposes edit and remove as custom actions instead of a click, and the remove
            // label ends with the voice name.
            val arrayOf = arrayOf(CustomAccessibilityAction("编辑参数", ActionRunner(onEdit as G1.a_2<*>, 6) as () -> Boolean), CustomAccessibilityAction("移除" + voiceName, ActionRunner(onRemove as G1.a_2<*>, 7) as () -> Boolean))
            receiver.customActions = listOf(*arrayOf)
        }
    }
}
