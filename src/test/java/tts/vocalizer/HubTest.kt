/*
 * Runs the app end to end under Robolectric, going by its manifest. Before each test the probe
 * service is bound, the executor is drained, the diagnostics preference is switched on and the log
 * is cleared. The tests write fake cf packs (a header plus 64 zero bytes) into the voice folder
 * and run a start-up scan, waiting on awaitApp after each. They then call the TTS service's
 * protected framework methods by reflection, passing a recording callback. Results are read back
 * from the repository's voice ids, VoiceSettings, activity results and the "Vocalizer" log lines.
 */
package tts.vocalizer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import androidx.test.core.app.ApplicationProvider
import app.dictionary.UserDictionaryEntry
import app.tts.service.StartupTask
import app.voice2.VoiceCatalogLoader
import app.voice2.VoiceCatalogSnapshot
import app.voice2.VoiceSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tts.vocalizer.ui.QuickControlActivity

/** The app from its manifest: its start, the TTS service's requests and queries, TtsActivity. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val app get() = ApplicationProvider.getApplicationContext<VocalizerApp>()

    @Before
    fun started() {
        bindProbeService(app)
        // The empty task completes only after everything queued before it, so the app's own
        // start-up work has finished before the test writes any files.
        app.requireExecutor().submit {}.get()
        app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE).edit().putBoolean("diagnostics/enabled", true).commit()
        // Clearing here keeps the start-up log lines out of the log filters that the tests assert
        // on.
        ShadowLog.clear()
    }

    /**
     * The frequency of 22050 here is the sample rate that the service reports later, in the
     * expected "start 22050 1" call.
     */
    private fun hdr(tag: String, voice: String) =
        "<NUANCE><HEADER><BROKERSTRING>pipeline/x/$voice/22/full/text/pcm</BROKERSTRING><langietf>$tag</langietf>" +
            "<voice>$voice</voice><voicemodel>full</voicemodel><frequencyhz>22050</frequencyhz></HEADER></NUANCE>"

    /** Waits for the app's executor and its refresh; the probe service answers on the main looper meanwhile. */
    private fun awaitApp() {
        val queued = app.requireExecutor().submit {}
        // The empty task can finish while a refresh it triggered is still running, so the loop
        // also checks isRefreshing. Each pass idles the main looper, then sleeps 10 ms rather than
        // spinning.
        while (!queued.isDone || app.isRefreshing()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A cf pack (a pipeline.hdr and its data file) in the app's voice folder. */
    private fun writePack(tag: String, voice: String) = File(app.voicesDir(), "cf-$voice").apply { mkdirs() }.let { pack ->
        File(pack, "pipeline.hdr").writeText(hdr(tag, voice))
        File(pack, "pipeline.dat").writeBytes(ByteArray(64))
    }

    /** Packs written to the app's voice folder and found by its start-up scan. */
    private fun install(vararg voices: Pair<String, String>) {
        // With no arguments nothing is written and only the scan runs, which the scan-off test
        // uses to pick up a pack that is already there.
        voices.forEach { (tag, voice) -> writePack(tag, voice) }
        app.requireExecutor().execute(StartupTask(app, 1))
        awaitApp()
    }

    /** The process starting again on the same files. */
    private fun restart() {
        // Clearing the flag lets onCreate run its start-up work again on the files already on
        // disk.
        app.startupScanDone = false
        app.onCreate()
        awaitApp()
    }

    @Test
    fun appStartSeedsDefaultsLoadsTheCatalogAndRegistersThePacksItFinds() {
        writePack("zh-CN", "Tingting")
        restart()
        val settings = VoiceSettings(app)
        // Seeded defaults: emoji pronunciation on and auto-detect off.
        assertTrue(settings.voicePrefs.getBoolean("pronunciation/emoji_enabled", false) && !settings.isAutoDetectEnabled())
        assertEquals(setOf("zho", "eng"), settings.getDetectionLanguages(emptyList()))
        // The id is built from three-letter language and country codes plus the voice name: zh-CN
        // and Tingting give zho-CHN-Tingting.
        assertEquals("zho-CHN-Tingting", settings.getVoiceForLanguage("zho"))
        assertEquals(listOf("zho-CHN-Tingting"), app.repo().get().voices.map { it.id })
        assertEquals("扫描完成，新增 1 个语音", app.getRefreshMessage())
        // The catalog cache is private, so it is read by reflection to show that loading finished
        // during start-up.
        val catalog = VoiceCatalogLoader::class.java.getDeclaredField("cachedCatalog").apply { isAccessible = true }
        assertTrue((catalog.get(app.voiceCatalogLoader) as VoiceCatalogSnapshot).voices.isNotEmpty())
        // No "Start-up task" lines means the start-up task logged nothing under that prefix.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("Vocalizer").map { it.msg }.filter { it.startsWith("Start-up task") })
    }

    @Test
    fun startUpScanWaitsForALaterScanWhenTheSettingsTurnItOff() {
        app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE).edit().putBoolean("ui/startup_scan", false).commit()
        writePack("zh-CN", "Tingting")
        restart()
        // With the setting off, restart leaves the pack on disk but not registered.
        assertEquals(emptyList<String>(), app.repo().get().voices.map { it.id })
        install()
        assertEquals(listOf("zho-CHN-Tingting"), app.repo().get().voices.map { it.id })
    }

    @Test
    fun quickControlImportsAZipPackAndItsAutotestSpeaksEachVoice() {
        val zip = File(app.cacheDir, "tingting.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("Tingting/pipeline.hdr")); out.write(hdr("zh-CN", "Tingting").toByteArray())
            out.putNextEntry(ZipEntry("Tingting/pipeline.dat")); out.write(ByteArray(64))
        }
        fun control(extras: Intent) = Robolectric.buildActivity(QuickControlActivity::class.java, extras).setup()
        control(Intent().putExtra("autotest", 0).putExtra("import", zip.path))
        awaitApp()
        assertEquals(listOf("zho-CHN-Tingting"), app.repo().get().voices.map { it.id })
        control(Intent().putExtra("autotest", -1).putExtra("autotest_rate", 200))
        // The autotest runs on its own thread, named sv-autotest, so it is joined before its log
        // is read.
        Thread.getAllStackTraces().keys.filter { it.name == "sv-autotest" }.forEach { it.join() }
        val lines = ShadowLog.getLogsForTag("Vocalizer").map { it.msg }.filter { it.startsWith("AUTOTEST") }
        assertEquals("AUTOTEST begin, voices=1", lines.first())
        // The regex requires a nonzero byte count, so the voice actually produced audio at the
        // requested rate of 200.
        assertTrue(lines[2], Regex("AUTOTEST voice=zho-CHN-Tingting bridge=cf rc=0 bytes=[1-9]\\d* ms=\\d+ round=0 rate=200 .*").matches(lines[2]))
        assertEquals("AUTOTEST end", lines.last())
    }

    /**
     * hasStarted is true after any recorded call, while hasFinished is true only after done and
     * not after an error. onAudio runs after each chunk is stored, which lets a test act in the
     * middle of a stream.
     */
    private class Callback(val onAudio: () -> Unit = {}) : SynthesisCallback {
        val calls = ArrayList<String>()
        val pcm = ByteArrayOutputStream()
        override fun getMaxBufferSize() = 8192
        override fun start(rate: Int, format: Int, channels: Int) = 0.also { calls += "start $rate $channels" }
        override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int) = 0.also { pcm.write(buffer, offset, length); onAudio() }
        override fun done() = 0.also { calls += "done" }
        // The no-argument form records as "error" followed by TextToSpeech.ERROR.
        override fun error() = error(TextToSpeech.ERROR)
        override fun error(code: Int) { calls += "error $code" }
        override fun hasStarted() = calls.isNotEmpty()
        override fun hasFinished() = "done" in calls
    }

    /**
     * Lazy, so the service is created on first use, after the test has installed its packs.
     */
    private val service by lazy { Robolectric.buildService(TtsService::class.java).create().get() }

    /** A framework call into the service (its TextToSpeechService methods are protected). */
    private fun call(name: String, vararg args: Any?): Any? = TextToSpeechService::class.java.declaredMethods
        .first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(service, *args)

    private fun speak(text: String, lang: String = "zho", rate: Int = 100, callback: Callback = Callback()): Callback {
        // The service reads the rate from the params bundle under "rate". The language setter
        // isn't public, so it is set by reflection.
        val request = SynthesisRequest(text, Bundle().apply { putInt("rate", rate) })
        SynthesisRequest::class.java.getDeclaredMethod("setLanguage", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(request, lang, "", "")
        call("onSynthesizeText", request, callback)
        return callback
    }

    /** What each voice was asked to say, as the cf engine logs it. */
    private fun spoken() = ShadowLog.getLogsForTag("Vocalizer").map { it.msg }.filter { it.startsWith("driver.cf_request") && it.contains(" text=") && !it.endsWith("text=") }
        .map { it.substringAfter("voice=").replace(" text=", ": ") }

    @Test
    fun mixedTextIsSpokenByEachLanguagesVoiceWithNumbersRulesAndCodesRewritten() {
        install("zh-CN" to "Tingting", "en-US" to "Samantha")
        VoiceSettings(app).apply { setAutoDetectEnabled(true); setPreferredLanguage("zho") }
        app.dictionaryStore!!.update(listOf(UserDictionaryEntry("", true, false, "TTS", "语音合成", true, emptySet(), true, emptySet(), 0)))
        // Expected split: the dictionary turns TTS into 语音合成 and the year is read digit by digit.
        // The English run goes to Samantha. The full-width ！ stays with the Chinese text that
        // follows it, and the code is also read digit by digit.
        val callback = speak("TTS今年2024年，Hello world！验证码是482913。")
        // The whole mixed request, spoken by two voices, reaches the caller as a single start and
        // a single done.
        assertEquals(listOf("start 22050 1", "done"), callback.calls)
        assertEquals(
            listOf("zho-CHN-Tingting: 语音合成今年二零二四年，", "eng-USA-Samantha: Hello world", "zho-CHN-Tingting: ！验证码是四八二九一三。"),
            spoken(),
        )
    }

    @Test
    fun speechFollowsTheTextAndTheCallersRateAndRepeatsComeFromThePhraseCache() {
        install("zh-CN" to "Tingting")
        // This preference is switched on so that the caller's rate of 200 is applied to the audio.
        app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE).edit().putBoolean("pronunciation/system_tts_prosody", true).commit()
        val one = speak("你好").pcm.size()
        val two = speak("你好你好").pcm.size()
        val fast = speak("你好你好", rate = 200).pcm.size()
        // 80 ms (1764 frames of 16-bit mono at 22050 Hz) a character at rate 100, half at rate 200
        assertEquals(2 * 1764 * 2, two - one)
        assertEquals(4 * 882 * 2, two - fast)
        // The repeat is the cached audio, its silent ends cut, and no engine call.
        ShadowLog.clear()
        // 150 ms of 16-bit audio at 22050 Hz is 6615 bytes, so the cached repeat must be shorter
        // than the first synthesis by less than that.
        assertTrue(speak("你好你好").pcm.size() in two - 150 * 2 * 22050 / 1000 until two)
        assertEquals(emptyList<String>(), spoken())
    }

    @Test
    fun stopEndsALongRequestEarly() {
        install("zh-CN" to "Tingting")
        // 30 repeats make 300 characters, long enough to arrive in many chunks.
        val text = "这是一段很长的文字。".repeat(30)
        val full = speak(text).pcm.size()
        // onStop is called as soon as the first chunk arrives.
        val stopped = speak(text, callback = Callback { call("onStop") })
        assertTrue(stopped.pcm.size() in 1 until full / 2)
        // Only start is recorded, with no done, so the stopped request ends without finishing.
        assertEquals(listOf("start 22050 1"), stopped.calls)
    }

    @Test
    fun languageAndVoiceQueriesAnswerForInstalledAndMissingLanguages() {
        install("zh-CN" to "Tingting")
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, call("onIsLanguageAvailable", "zho", "CHN", ""))
        // Only the language matches an installed voice (zh maps to zho, but TW is not CHN), so the
        // answer is LANG_AVAILABLE rather than LANG_COUNTRY_AVAILABLE.
        assertEquals(TextToSpeech.LANG_AVAILABLE, call("onIsLanguageAvailable", "zh", "TW", ""))
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, call("onIsLanguageAvailable", "fra", "FRA", ""))
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, call("onLoadLanguage", "fra", "", ""))
        assertEquals(listOf("zho-CHN-Tingting"), (call("onGetVoices") as List<*>).map { (it as android.speech.tts.Voice).name })
        assertEquals("zho-CHN-Tingting", call("onGetDefaultVoiceNameFor", "zho", "CHN", ""))
        // Voice names match regardless of case. A well-formed name with no installed pack, as in
        // the next line, returns ERROR.
        assertEquals(TextToSpeech.SUCCESS, call("onIsValidVoiceName", "ZHO-chn-tingting"))
        assertEquals(TextToSpeech.ERROR, call("onIsValidVoiceName", "eng-USA-Samantha"))
    }

    @Test
    fun ttsActivityReportsVoiceDataAndSampleText() {
        fun run(action: String, extras: Bundle = Bundle()) =
            shadowOf(Robolectric.buildActivity(TtsActivity::class.java, Intent(action).putExtras(extras)).setup().get())
        // With no packs installed, the data check fails.
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, run(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).resultCode)
        install("zh-CN" to "Tingting")
        val check = run(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, check.resultCode)
        assertEquals(listOf("zho-CHN"), check.resultIntent.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES))
        install("en-US" to "Samantha")
        val unavailable = run(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).resultIntent.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES)
        // Once Samantha is installed, nothing is listed as unavailable, so an installed voice
        // never appears on both lists.
        assertEquals("an installed voice is not also missing", emptyList<String>(), unavailable)
        // Sample text is answered for deu, a language with no installed voice.
        val sample = run(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT, Bundle().apply { putString("language", "deu") })
        assertEquals(TextToSpeech.LANG_AVAILABLE, sample.resultCode)
        assertEquals("Hallo, wie ist das Wetter heute?", sample.resultIntent.getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT))
    }
}
