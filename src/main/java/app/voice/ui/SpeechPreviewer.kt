/*
 * Plays short voice previews through a TextToSpeech engine bound to this app's own package. The
 * engine is created during construction and reports back through onInit, which sets ready.
 * previewVoice refuses to speak until then. It selects the exact voice from a VoiceEntry, picks a
 * sample sentence by language and stores the utterance id in lastUtteranceId.
 */
package app.voice.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import tts.vocalizer.voice.VoiceEntry
import java.util.Locale

class SpeechPreviewer(activity: Activity, listener: (String) -> Unit) : TextToSpeech.OnInitListener {

    val listener: (String) -> Unit
    var tts: TextToSpeech? = null

    @Volatile
    var ready = false
    @JvmField val handler: Handler = Handler(Looper.getMainLooper())
    var previewCounter = 0L

    @Volatile
    var lastUtteranceId: String? = null

    init {
        this.listener = listener
        activity.setVolumeControlStream(3)
        tts = TextToSpeech(activity, this, activity.packageName).also { engine ->
            engine.setOnUtteranceProgressListener(SpeechProgressListener(this))
        }
    }

    /**
     * Returns an empty string when speaking starts. Otherwise it returns a message for the
     * failure: not ready, no engine, voice rejected by setVoice, or a nonzero code from speak.
     */
    fun previewVoice(voiceEntry: VoiceEntry): String {
        if (!ready) {
            return "TTS 尚未初始化，请稍后再试"
        }
        val engine = tts ?: return "TTS 初始化失败"
        val exactVoice = Voice(
            voiceEntry.id, Locale(voiceEntry.lang3, voiceEntry.country3),
            voiceEntry.priority, 300, false, emptySet()
        )
        if (engine.setVoice(exactVoice) != 0) {
            return "该发音人当前不可用：" + voiceEntry.voiceDisplayName()
        }

        val previewSamples = mapOf(
            Pair("zho", "你好，这是语音测试。"),
            Pair("yue", "你好，呢個係語音測試。"),
            Pair("eng", "Hello, this is a voice test."),
            Pair("jpn", "こんにちは。音声のテストです。"),
            Pair("kor", "안녕하세요. 음성 테스트입니다."),
            Pair("fra", "Bonjour, ceci est un test de voix."),
            Pair("deu", "Hallo, dies ist ein Sprachtest."),
            Pair("spa", "Hola, esta es una prueba de voz.")
        )
        previewCounter += 1L
        // The counter keeps ids unique even for repeated previews of one voice; the second preview
        // of voice v gets preview-2-v.
        val utteranceId = "preview-$previewCounter-${voiceEntry.id}"
        lastUtteranceId = utteranceId
        val extras = Bundle()
        extras.putBoolean("tts.vocalizer.preview_exact_voice", true)
        val previewText = previewSamples.get(voiceEntry.lang3)
            ?: "Hello, this is a voice test."
        // Queue mode 0 is QUEUE_FLUSH, so a new preview drops anything still queued.
        val code = engine.speak(previewText, 0, extras, utteranceId)
        if (code != 0) {
            return "无法开始试听：${voiceEntry.voiceDisplayName()}（引擎返回 $code）"
        }
        return ""
    }

    override fun onInit(status: Int) {
        // ready becomes true only for status 0, TextToSpeech.SUCCESS.
        ready = status == 0
    }
}
