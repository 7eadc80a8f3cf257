/*
 * Runs each control on the language detection, pronunciation, dictionary and diagnostics pages of
 * the running activity and follows it to its effect. Those effects are saved preferences, the
 * language model's state and files, the user dictionary store, exported logs, and the text or
 * audio of the next synthesis request. `install` puts voices in place and turns diagnostics on,
 * then `speak` calls the service's protected synthesis method by reflection. `speak` reads each
 * voice's text out of the log and counts the PCM bytes the callback received. Pages are reached
 * through `open` from the more-options menu, and `scrollTo`, `click`, `toggle` and `choose` find
 * rows by their test tags.
 */
package app.voice.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeechService
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.dictionary.UserDictionaryEntry
import app.download.TestFileServer
import app.langid.Artifact
import app.langid.ModelDetectionTest
import app.langid.ModelDownloader
import app.langid.PackState
import app.voice2.VoiceSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tts.vocalizer.HubTest
import tts.vocalizer.TtsService
import tts.vocalizer.VocalizerApp
import tts.vocalizer.bindProbeService
import tts.vocalizer.ui.QuickControlActivity

/** The second half of the settings pages: each control, from the running screen, ends in its effect. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesEffectTest {
    @get:Rule val rule = createAndroidComposeRule<QuickControlActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = rule.activity.application as VocalizerApp
    private val settings get() = VoiceSettings(app)

    /**
     * Pages wait up to 10 seconds, while `shown` allows 60 for dialogs and progress rows that
     * appear after background work.
     */
    private fun page(route: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("page:$route")).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(tag: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun scrollTo(tag: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag(tag))
    /**
     * Scrolls first because rows below the fold are not composed, and a tag lookup would find
     * nothing.
     */
    private fun click(tag: String) = scrollTo(tag).also { rule.onNodeWithTag(tag).performClick() }

    /** Flips the switch of the row tagged [tag]. */
    private fun toggle(tag: String) {
        scrollTo(tag)
        // Matches the switch whether the tag is on the switch itself or on a row containing it.
        rule.onNode(isToggleable() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag)))).performClick()
        rule.waitForIdle()
    }

    /** Opens a page of more options by its row. */
    private fun open(row: String, route: String) {
        rule.onNodeWithContentDescription("更多选项").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(row))
        rule.onNodeWithText(row).performClick()
        page(route)
    }

    /** Picks [label] in the dropdown tagged [tag] and titled [title]. */
    private fun choose(tag: String, title: String, label: String) {
        scrollTo(tag)
        rule.onNodeWithContentDescription(title).performClick()
        // Dropdown items are tagged "选择" + title + ":" + label.
        rule.onNodeWithTag("选择$title:$label").performClick()
        rule.waitForIdle()
    }

    /** cf packs in the app's voice folder, found by its start-up scan (HubTest's install, with the probe service bound as its set-up binds it). */
    private fun install(vararg voices: Pair<String, String>) {
        bindProbeService(app)
        // The service logs what each voice is asked to say while diagnostics are on.
        settings.voicePrefs.edit().putBoolean("diagnostics/enabled", true).commit()
        HubTest::class.java.declaredMethods.first { it.name == "install" }.apply { isAccessible = true }.invoke(HubTest(), voices)
    }

    /** A request to the TTS service as the framework makes it: what each voice was asked to say, and the audio's length. */
    private fun speak(text: String, rate: Int = 100): Pair<List<String>, Int> {
        ShadowLog.clear()
        val pcm = ByteArrayOutputStream()
        val callback = object : SynthesisCallback {
            override fun getMaxBufferSize() = 8192
            override fun start(rate: Int, format: Int, channels: Int) = 0
            // Keeps every PCM byte, so tests can compare how much audio two requests produced.
            override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int) = 0.also { pcm.write(buffer, offset, length) }
            override fun done() = 0
            override fun error() {}
            override fun error(code: Int) {}
            override fun hasStarted() = true
            override fun hasFinished() = false
        }
        // The rate goes in the request's params under "rate", and 100 is the default passed when
        // none is given.
        val request = SynthesisRequest(text, Bundle().apply { putInt("rate", rate) })
        // The language is always set to "zho", so the app's own detection decides which voice
        // reads each part.
        SynthesisRequest::class.java.getDeclaredMethod("setLanguage", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(request, "zho", "", "")
        TextToSpeechService::class.java.getDeclaredMethod("onSynthesizeText", SynthesisRequest::class.java, SynthesisCallback::class.java)
            .apply { isAccessible = true }.invoke(service, request, callback)
        // A log line like "driver.cf_request voice=zho-CHN-Tingting text=你好" becomes
        // "zho-CHN-Tingting: 你好"; lines with empty text are dropped.
        val spoken = ShadowLog.getLogsForTag("Vocalizer").map { it.msg }.filter { it.startsWith("driver.cf_request") && it.contains(" text=") && !it.endsWith("text=") }
            .map { it.substringAfter("voice=").replace(" text=", ": ") }
        return spoken to pcm.size()
    }

    /**
     * Created at the first `speak`, after the test has installed its voices.
     */
    private val service by lazy { Robolectric.buildService(TtsService::class.java).create().get() }

    @Test
    fun languageDetectionSwitchPreferredAndNumberLanguageAreSaved() {
        open("语言检测设置", "language-detection")
        // Reads the current value first, so the toggle is checked against whatever the switch
        // held.
        val detecting = settings.isAutoDetectEnabled()
        toggle("language-detection-enabled")
        assertEquals(!detecting, settings.isAutoDetectEnabled())
        choose("preferred-language", "首选语言", "英语")
        assertEquals("eng", settings.getPreferredLanguage())
        choose("number-voice", "数字朗读语言", "跟随上一段文本")
        // "Follow the previous text" is stored as `@context`.
        assertEquals("@context", settings.getNumberLanguage())
        choose("number-voice", "数字朗读语言", "跟随首选语言")
        // "Follow the preferred language" removes the key rather than storing a value.
        assertFalse(settings.voicePrefs.contains("detection/number_language"))
    }

    @Test
    fun languageModelDownloadAsksShowsProgressAndIsCanceled() {
        val root = tmp.newFolder("www")
        File(root, "language-models/language-model-v1").mkdirs()
        // `setLength` gives the served file its size without writing any data, and the
        // confirmation text below is checked against this size.
        RandomAccessFile(File(root, "language-models/language-model-v1/main.vlid"), "rw").use { it.setLength(150_836_676L) }
        // Stalling keeps the download from getting past its start, so the progress row stays on
        // screen long enough to be canceled.
        TestFileServer(root, tmp.newFolder("tomcat")).use { server ->
            server.stalling = true
            settings.setAutoDetectEnabled(true)
            // Turning detection on makes the model manager check for the model, and with no files
            // in place it reports MISSING.
            rule.waitUntil(60_000) { app.modelManager.state.value.status == PackState.MISSING }
            open("语言检测设置", "language-detection")
            click("language-enhancement")
            shown("language-enhancement-download-confirm")
            // The size text must be inside a dialog, not just anywhere on the page.
            rule.onNode(hasText("需要下载共计 151.8 MB 的模型，是否继续？") and hasAnyAncestor(isDialog())).assertExists()
            rule.onNodeWithTag("language-enhancement-download-confirm").performClick()
            shown("language-enhancement-progress")
            rule.onNodeWithTag("language-enhancement-download-cancel").performClick()
            rule.waitUntil(60_000) { app.modelManager.state.value.status == PackState.CANCELED }
            // Canceling leaves the model folder empty, with no partial file kept.
            assertEquals(emptyList<String>(), File(app.filesDir, "language-models/language-model-v1").list()!!.toList())
        }
    }

    @Test
    fun languageModelInPlaceIsDeletedAfterConfirmation() {
        val dir = File(app.filesDir, "language-models/language-model-v1").apply { mkdirs() }
        // `writeModel` is private to `ModelDetectionTest` and is reached by reflection to get
        // valid model bytes.
        val model = ModelDetectionTest::class.java.getDeclaredMethod("writeModel").apply { isAccessible = true }.invoke(ModelDetectionTest()) as ByteArray
        // Lowercase hex of the SHA-256, two digits per byte.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
        val artifacts = listOf("main.vlid", "short.vlid").map { File(dir, it).writeBytes(model); Artifact(it, model.size.toLong(), sha256) }
        // The `ready` file lists one line per artifact, giving its name, byte count and hash.
        File(dir, "ready").writeText(artifacts.joinToString("\n") { "${it.name} ${it.bytes} ${it.sha256}" })
        // Replaces the app's downloader with one pointed at this folder and these two artifacts,
        // so the model counts as present.
        app.modelDownloader = ModelDownloader(dir, artifacts)
        settings.setAutoDetectEnabled(true)
        open("语言检测设置", "language-detection")
        click("language-enhancement-delete")
        shown("language-enhancement-delete-confirm")
        rule.onNodeWithTag("language-enhancement-delete-confirm").performClick()
        // After the delete the state goes back to MISSING, and the folder is empty, its `ready`
        // file included.
        rule.waitUntil(60_000) { app.modelManager.state.value.status == PackState.MISSING }
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun pronunciationChoicesAreSavedWhereTheServiceReadsThemAndShowInTheNextRequest() {
        install("zh-CN" to "Tingting", "en-US" to "Samantha")
        settings.setAutoDetectEnabled(true)
        settings.setPreferredLanguage("zho")
        // A number with an emoji, a lone letter and a lone symbol, each spoken as a separate
        // request.
        val texts = listOf("号码123，好😀。", "A", "@")
        // With defaults, "123" is left as written, the emoji is read by name, "A" goes to Chinese
        // as "a", and "@" goes to English as "at".
        assertEquals(
            listOf("zho-CHN-Tingting: 号码123，好笑脸。", "zho-CHN-Tingting: a", "eng-USA-Samantha: at"),
            texts.flatMap { speak(it).first },
        )
        open("发音设置", "pronunciation")
        choose("punctuation-level", "标点处理", "全部")
        // The option reads numbers of three or more digits one digit at a time.
        choose("number-reading", "数字朗读", "3 位及以上逐位读")
        toggle("single-letter-preferred")
        toggle("english-symbol-preferred")
        toggle("emoji-reading")
        // The "all" punctuation level is stored as 4.
        assertEquals(4, settings.getPunctuationMode())
        // Digits one by one, the emoji left unread, a single letter in its own language, a symbol in the preferred one.
        assertEquals(
            listOf("zho-CHN-Tingting: 号码1 2 3，好 。", "eng-USA-Samantha: a", "zho-CHN-Tingting: 艾特"),
            texts.flatMap { speak(it).first },
        )
    }

    @Test
    fun systemProsodyIsConfirmedWhileDetectionIsOnThenTheCallersRateCounts() {
        install("zh-CN" to "Tingting")
        settings.setAutoDetectEnabled(true)
        // Rate 200 is measured while detection is on, to compare against after the switch.
        val before = speak("你好你好", rate = 200).second
        open("发音设置", "pronunciation")
        toggle("system-tts-prosody")
        shown("system-tts-prosody-confirm")
        // Toggling alone only asks for confirmation; nothing is saved until it is confirmed.
        assertFalse(settings.voicePrefs.getBoolean("pronunciation/system_tts_prosody", false))
        rule.onNodeWithTag("system-tts-prosody-confirm").performClick()
        rule.waitForIdle()
        assertTrue(settings.voicePrefs.getBoolean("pronunciation/system_tts_prosody", false))
        // Confirming also turns automatic language detection off.
        assertFalse(settings.isAutoDetectEnabled())
        // Once the caller's rate counts, rate 200 gives less audio for the same text.
        assertTrue(speak("你好你好", rate = 200).second < before)
    }

    @Test
    fun newDictionaryRuleIsSavedWithItsLanguagesAndVoicesAndAppliedToTheNextRequest() {
        install("zh-CN" to "Tingting", "en-US" to "Samantha")
        open("发音设置", "pronunciation")
        click("user-dictionary-entry")
        page("dictionary-manager")
        rule.onNodeWithTag("dictionary-add").performClick()
        page("dictionary-editor:new")
        toggle("dictionary-regex")
        // As a regex, "T+S" matches one or more T's followed by S, so in "TTTS今天" all four letters
        // are replaced.
        rule.onNodeWithTag("dictionary-pattern").performTextInput("T+S")
        rule.onNodeWithTag("dictionary-replacement").performTextInput("语音合成")
        rule.onNodeWithTag("dictionary-languages").performClick()
        page("dictionary-language")
        // Options are tagged by kind and id, here the Chinese language and below the Tingting
        // voice.
        click("语言-option:zho")
        rule.onNodeWithTag("back").performClick()
        rule.onNodeWithTag("dictionary-voices").performClick()
        page("dictionary-voice")
        click("声音-option:zho-CHN-Tingting")
        rule.onNodeWithTag("back").performClick()
        page("dictionary-editor:new")
        // Saving returns to the manager, which shows a message that the rule was added.
        rule.onNodeWithText("完成").performClick()
        page("dictionary-manager")
        rule.onNodeWithText("已添加用户词典").assertExists()
        val entry = app.dictionaryStore!!.getEntries().single()
        // The stored entry keeps the regex flag, pattern, replacement, and language and voice sets
        // just as they were entered.
        assertEquals(listOf(true, "T+S", "语音合成", setOf("zho"), setOf("zho-CHN-Tingting")), listOf(entry.regex, entry.pattern, entry.replacement, entry.languages, entry.voices))
        // The rule is for Tingting's Chinese only: Samantha, the preferred voice first, reads the text as it is.
        settings.setPreferredLanguage("eng")
        assertEquals(listOf("eng-USA-Samantha: TTTS今天"), speak("TTTS今天").first)
        settings.setPreferredLanguage("zho")
        // With Chinese preferred, Tingting reads the text, so the rule applies and "TTTS" becomes
        // "语音合成".
        assertEquals(listOf("zho-CHN-Tingting: 语音合成今天"), speak("TTTS今天").first)
    }

    @Test
    fun addAfterASaveStartsAnEmptyRuleAndKeepsTheSavedOne() {
        install("zh-CN" to "Tingting")
        open("发音设置", "pronunciation")
        click("user-dictionary-entry")
        page("dictionary-manager")
        // Each pass adds a new rule from the manager, so a second add must start from an empty
        // editor.
        listOf("Mei" to "梅", "公园" to "花园").forEach { (pattern, replacement) ->
            rule.onNodeWithTag("dictionary-add").performClick()
            page("dictionary-editor:new")
            rule.onNodeWithTag("dictionary-pattern").performTextInput(pattern)
            rule.onNodeWithTag("dictionary-replacement").performTextInput(replacement)
            rule.onNodeWithText("完成").performClick()
            page("dictionary-manager")
        }
        // Compared as a set because the store's order is not part of what is checked.
        assertEquals(setOf("Mei" to "梅", "公园" to "花园"), app.dictionaryStore!!.getEntries().map { it.pattern to it.replacement }.toSet())
    }

    @Test
    fun dictionaryRuleIsEditedFromItsPatternTriedAndDeletedAfterConfirmation() {
        install("zh-CN" to "Tingting")
        // The rule is put in the store directly, then checked to apply before the page is opened.
        app.dictionaryStore!!.update(listOf(UserDictionaryEntry("", true, false, "TTS", "语音合成", true, emptySet(), true, emptySet(), 0)))
        assertEquals(listOf("zho-CHN-Tingting: 语音合成今天"), speak("TTS今天").first)
        open("发音设置", "pronunciation")
        click("user-dictionary-entry")
        page("dictionary-manager")
        // The manager lists each rule as "pattern → replacement", and the list may load after the
        // page appears.
        rule.waitUntil { rule.onAllNodes(hasText("TTS → 语音合成")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("TTS → 语音合成").performClick()
        // The editor's route carries the stored entry's id.
        page("dictionary-editor:${app.dictionaryStore!!.getEntries().single().id}")
        rule.onNodeWithTag("dictionary-pattern").assertTextContains("TTS")
        rule.onNodeWithTag("dictionary-test").performTextInput("TTS很好")
        // The test field shows the rule applied to the sample text.
        rule.waitUntil { rule.onAllNodes(hasText("语音合成很好")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("back").performClick()
        page("dictionary-manager")
        rule.onNodeWithText("TTS → 语音合成").performTouchInput { longClick() }
        // A long press asks to confirm deleting the rule, quoting it.
        rule.onNodeWithText("确定删除“TTS → 语音合成”吗？").assertExists()
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), app.dictionaryStore!!.getEntries())
        rule.onNodeWithText("TTS → 语音合成").assertDoesNotExist()
        // With the rule gone, the next request reads "TTS" as written.
        assertEquals(listOf("zho-CHN-Tingting: TTS今天"), speak("TTS今天").first)
    }

    @Test
    fun diagnosticsSwitchExportAndShare() {
        open("应用诊断", "diagnostics")
        toggle("diagnostics-enabled")
        rule.waitForIdle()
        // The switch writes `diagnostics/enabled` to the same preferences the service reads.
        assertTrue(settings.voicePrefs.getBoolean("diagnostics/enabled", false))
        install("zh-CN" to "Tingting")
        // Speaks once so the log has content to export.
        speak("你好")
        val activity = shadowOf(rule.activity)
        click("diagnostics-export")
        // Export asks for a document to be created and writes the log to the URI that comes back.
        val create = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val exported = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/log.txt")
        // Robolectric's resolver hands this buffer to whoever opens the URI for writing, so the
        // test can read what was exported.
        shadowOf(app.contentResolver).registerOutputStream(uri, exported)
        activity.receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        assertTrue(exported.size() > 0)
        rule.onNodeWithText("日志已导出").assertExists()
        click("diagnostics-share")
        val chooser = activity.nextStartedActivity
        // Share starts a chooser that wraps the send intent, and the log file's URI is carried in
        // its stream extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("tts.vocalizer.fileprovider", shared.authority)
        // The shared file holds the same text as the export.
        assertEquals(exported.toString(), app.contentResolver.openInputStream(shared)!!.bufferedReader().readText())
    }
}
