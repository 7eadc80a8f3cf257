/*
 * Changes the punctuation level on the pronunciation page of the running activity and checks how
 * the next synthesis request speaks "@" and "/". `speak` calls the service's synthesis entry point
 * the way the framework does, then collects from the diagnostics log the text each voice was
 * handed. The diagnostics flag, the installed voice and auto-detection all have to be set before
 * the first `speak`, or the log would not hold the request lines. Each `chooseLevel` saves a level
 * that the next `speak` then reads.
 */
package app.voice.ui

import android.os.Bundle
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeechService
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.voice2.VoiceSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tts.vocalizer.HubTest
import tts.vocalizer.TtsService
import tts.vocalizer.VocalizerApp
import tts.vocalizer.bindProbeService
import tts.vocalizer.ui.QuickControlActivity

/** The punctuation level, chosen on the running pronunciation page, in what the next request speaks. */
@RunWith(RobolectricTestRunner::class)
class SettingsLeftoversTest {
    @get:Rule val rule = createAndroidComposeRule<QuickControlActivity>()
    private val app get() = rule.activity.application as VocalizerApp
    private val settings get() = VoiceSettings(app)
    /**
     * Created on first use, so it starts only after the test has set up its voices and
     * preferences.
     */
    private val service by lazy { Robolectric.buildService(TtsService::class.java).create().get() }

    /** What the voices are asked to say for [text], as the service logs it with diagnostics on. */
    private fun speak(text: String): List<String> {
        ShadowLog.clear()
        // A callback that accepts and drops all audio, since only the logged text is checked.
        val callback = object : SynthesisCallback {
            override fun getMaxBufferSize() = 8192
            override fun start(rate: Int, format: Int, channels: Int) = 0
            override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int) = 0
            override fun done() = 0
            override fun error() {}
            override fun error(code: Int) {}
            override fun hasStarted() = true
            override fun hasFinished() = false
        }
        val request = SynthesisRequest(text, Bundle())
        // `setLanguage` and `onSynthesizeText` are not public, so both are called by reflection
        // with the language set to "zho".
        SynthesisRequest::class.java.getDeclaredMethod("setLanguage", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(request, "zho", "", "")
        TextToSpeechService::class.java.getDeclaredMethod("onSynthesizeText", SynthesisRequest::class.java, SynthesisCallback::class.java)
            .apply { isAccessible = true }.invoke(service, request, callback)
        // Keeps only the `driver.cf_request` lines with non-empty text and returns what follows `
        // text=`, such as "你好@你好/你好".
        return ShadowLog.getLogsForTag("Vocalizer").map { it.msg }.filter { it.startsWith("driver.cf_request") && it.contains(" text=") && !it.endsWith("text=") }
            .map { it.substringAfter(" text=") }
    }

    private fun chooseLevel(label: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag("punctuation-level"))
        rule.onNodeWithContentDescription("标点处理").performClick()
        // Each choice in the dropdown carries the tag "选择标点处理:" followed by its label.
        rule.onNodeWithTag("选择标点处理:$label").performClick()
        rule.waitForIdle()
    }

    @Test
    fun punctuationLevelDecidesWhichSymbolsTheNextRequestReadsByName() {
        bindProbeService(app)
        // Diagnostics must be on before the service runs, or it logs no request lines for `speak`
        // to read.
        settings.voicePrefs.edit().putBoolean("diagnostics/enabled", true).commit()
        // Installs a Chinese voice through `HubTest`'s non-public `install`.
        HubTest::class.java.declaredMethods.first { it.name == "install" }.apply { isAccessible = true }.invoke(HubTest(), arrayOf("zh-CN" to "Tingting"))
        settings.setAutoDetectEnabled(true)
        // With no level saved, "部分" reads the level-1 "@" and leaves the level-4 "/".
        assertEquals(listOf("你好艾特你好/你好"), speak("你好@你好/你好"))
        rule.onNodeWithContentDescription("更多选项").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("发音设置"))
        rule.onNodeWithText("发音设置").performClick()
        // The "all" level also reads "/" by name.
        chooseLevel("全部")
        assertEquals(listOf("你好艾特你好斜杠你好"), speak("你好@你好/你好"))
        // The "none" level leaves both symbols as written.
        chooseLevel("不处理")
        assertEquals(listOf("你好@你好/你好"), speak("你好@你好/你好"))
    }
}
