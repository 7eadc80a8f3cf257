/*
 * Draws the trailing action of a top bar as a row lambda, choosing at most one button from the
 * current state values. In the downloading state, an icon button shows whose click action is
 * remembered across recompositions. The installed check shows a text button that calls onStop.
 * When every message and mode flag is clear, an icon button with a reset action shows; otherwise
 * nothing is drawn. Each branch opens and closes its own groups, so they stay balanced.
 */
package app.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import controls.Buttons

class VoiceTopBar(
    val isDownloading: MutableState<Boolean>,
    val isInstalled: MutableState<Boolean>,
    val onStop: () -> Unit,
    val isSelected: MutableState<Boolean>,
    val onRetry: MutableState<*>,
    val errorText: MutableState<String?>,
    val warningText: MutableState<String?>,
    val statusText: MutableState<String?>,
    val isEnabled: MutableState<Boolean>,
    val needsUpdate: MutableState<Boolean>,
    val hasStorageIssue: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val isPaused: MutableState<Boolean>,
    val isCanceled: MutableState<Boolean>,
    val isFailed: MutableState<Boolean>,
    val isInvalid: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {

    override fun invoke(rowScope: RowScope, composer: Composer, integer: Int) {
        // The body runs unless the change flags equal 16 and the composer allows skipping; in that
        // case skipToGroupEnd reuses the previous output.
        if ((integer and 0x11) != 16 || !composer.skipping) {
            if (isDownloading.value) {
                composer.startReplaceableGroup(-1452399123)
                composer.startReplaceableGroup(-1746271574)
                // The click action is rebuilt only when either state object changes or nothing is
                // remembered yet; otherwise the cached instance is reused, which keeps the
                // button's lambda stable.
                val i = composer.changed(isDownloading) or composer.changed(isInstalled)
                var rememberedValue = composer.rememberedValue()
                if (i || rememberedValue === Composer.Empty) {
                    rememberedValue = DownloadStateAction(onRetry, isDownloading, isInstalled, 0)
                    composer.updateRememberedValue(rememberedValue)
                }
                @Suppress("UNCHECKED_CAST")
                val content3 = rememberedValue as () -> Unit
                composer.endReplaceableGroup()

                Buttons.iconButton(content3, null, false, null, ComposableSingletons.downloadingContent, composer, 196608, 30)

                composer.endReplaceableGroup()
            } else if (isLanguageListOn(isInstalled)) {
                composer.startReplaceableGroup(-1451942524)
                val lambda = ComposableSingletons.installedContent

                Buttons.textButton(onStop, null, false, null, null, null, lambda, composer, 805306368, 510)

                composer.endReplaceableGroup()
            } else if (errorText.value == null && warningText.value == null && statusText.value == null && !isSelected.value && !isEnabled.value && !isDetectionOn(needsUpdate) && !isPronunciationOn(hasStorageIssue) && !isDefaultsOn(isLoading) && !isPaused.value && !isCanceled.value && !isFailed.value && !isDiagnosticsOn(isInvalid)) {
                composer.startReplaceableGroup(-1451473835)
                composer.startReplaceableGroup(5004770)
                val i2 = composer.changed(isSelected)

                var rememberedValue2 = composer.rememberedValue()
                if (i2 || rememberedValue2 === Composer.Empty) {
                    rememberedValue2 = ResetStateAction(isSelected as MutableState<Any?>, 14)
                    composer.updateRememberedValue(rememberedValue2)
                }
                @Suppress("UNCHECKED_CAST")
                val content2 = rememberedValue2 as () -> Unit
                composer.endReplaceableGroup()

                Buttons.iconButton(content2, null, false, null, ComposableSingletons.idleContent, composer, 196608, 30)

                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(-1451274908)
                // An empty group keeps the group structure consistent with the other branches,
                // even though nothing is drawn.
                composer.endReplaceableGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
