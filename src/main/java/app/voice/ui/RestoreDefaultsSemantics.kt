/*
 * Semantics block that, on each call, builds a fresh ImportVoiceTask. The task takes the rate,
 * pitch, volume and voice states, the settings and the voice entry, with a final argument of 1.
 * The task is passed with the label 恢复默认参数 to z0.t_2.g.
 */
package app.voice.ui

import app.voice2.TtsSettings
import app.voice2.VoiceSettings
import tts.vocalizer.voice.VoiceEntry

class RestoreDefaultsSemantics(
    val paramsState: TtsSettings,
    val rateState: H.f0_2,
    val pitchState: H.f0_2,
    val volumeState: H.f0_2,
    val voiceState: H.f0_2,
    val engineSettings: VoiceSettings,
    val voiceEntry: VoiceEntry
) : (z0.k_2) -> Unit {
    override fun invoke(scope: z0.k_2) {
        val action = ImportVoiceTask(
            paramsState,
            rateState,
            pitchState,
            volumeState,
            voiceState,
            engineSettings,
            voiceEntry,
            1
        )
        // Exposes "restore defaults" as a custom accessibility action
        z0.t_2.g(
            scope,
            h.b_2.J(z0.d_2("恢复默认参数", action))
        )
    }
}
