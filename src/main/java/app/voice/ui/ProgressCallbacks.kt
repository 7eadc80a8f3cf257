/*
 * Lambda factories that bind UI events to state holders or callbacks, plus the semantics block for
 * the download bar.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.stateDescription
import app.langid.LanguageModelProgress
import kotlin.math.roundToInt

private fun searchChanged(state: MutableState<String>) = { newValue: String ->
    state.value = newValue
}

// Calls whatever callback the state holds at the time of the event.
private fun forwardToCallback(state: MutableState<(String) -> Unit>) = { newValue: String ->
    state.value(newValue)
}

/**
 * The slider's float is rounded to the nearest Int before snapToStep fits it to steps and
 * rounding, so 2.6 becomes 3 first.
 */
internal fun rateSnapped(steps: IntRange, rounding: Int, rateChange: (Int) -> Unit) = { newVal: Float ->
    rateChange(snapToStep(newVal.roundToInt(), steps, rounding))
}

/**
 * The Boolean argument is ignored, so any value triggers onPlay.
 */
private fun speakAction(onPlay: () -> Unit) = { _: Boolean -> onPlay() }

private fun pitchSnapped(steps: IntRange, rounding: Int, pitchChange: (Int) -> Unit) = { newVal: Float ->
    pitchChange(snapToStep(newVal.roundToInt(), steps, rounding))
}

/**
 * downloadProgress.value is read when the block runs, and percentText maps onto 0..1, so 30
 * reports 0.3.
 */
internal fun progressSemantics(
    language: String,
    percentText: Int,
    downloadProgress: MutableState<LanguageModelProgress>
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "检测模型下载进度"
    stateDescription = "$language，$percentText%，${downloadProgress.value.formatDownloadProgress()}"
    progressBarRangeInfo = ProgressBarRangeInfo(percentText / 100f, 0f..1f)
}
