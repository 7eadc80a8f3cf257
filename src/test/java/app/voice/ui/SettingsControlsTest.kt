/*
 * Drives the real settings activity under Robolectric and follows each tapped control to where its
 * effect lands: saved preferences, the voice repository, voice folders on disk, started intents,
 * the app's download and import paths, or the speech service. Every test begins on the activity
 * the compose rule launches. The tests reach the app object through the activity and read the same
 * `VoiceSettings` store the screens write. Voice packs come from `PackFixtures` ZIPs or header
 * files and are either imported through the app or added straight to its repository. Most steps
 * poll with `until` because the app finishes its work on background threads after a tap.
 */
package app.voice.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.Settings
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.center
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTouchInput
import app.download.TestFileServer
import app.voice2.PackFixtures
import app.voice2.VoiceSettings
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import tts.vocalizer.StartDriver
import tts.vocalizer.VocalizerApp
import tts.vocalizer.bindProbeService
import tts.vocalizer.ui.QuickControlActivity
import tts.vocalizer.voice.VoiceEntry

/** Each control of the settings screen, from the activity to the effect it ends in. */
@RunWith(RobolectricTestRunner::class)
class SettingsControlsTest {
    /**
     * Each test starts a fresh `QuickControlActivity`, so state saved by one test is not carried
     * into the next through this rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<QuickControlActivity>()

    private val app get() = rule.activity.application as VocalizerApp
    /**
     * Built anew on each read from the current activity, so every assertion reads the stored
     * values as they are at that moment.
     */
    private val settings get() = VoiceSettings(rule.activity)

    /**
     * Polls for up to 20 seconds, sleeping 5 ms before each check so that work on other threads
     * can move on between checks.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { Thread.sleep(5); done() }

    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pages mark themselves with a `page:<route>` test tag, so this waits until the screen for
     * that route is composed.
     */
    private fun page(route: String) = until { rule.onAllNodes(hasTestTag("page:$route")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Assumes the current screen has a single scrollable container holding the node, and scrolls
     * it until the matched node is composed.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(matcher)

    /** A pack the app imports from a ZIP (one "cf" voice, eng-USA-Ava), probed as the system binds the probe service. */
    private fun importPack(): VoiceEntry {
        // Binds the probe service the way the system binds it, so the pack can be probed as part
        // of the import.
        bindProbeService(app)
        // The ZIP is written into the app cache, so the import reads a real file URI.
        val zip = File(app.cacheDir, "ava.zip").apply { writeBytes(PackFixtures.zipPack("ava", "en-US", "Ava", "full")) }
        // The app drops an import asked for while its start-up scan runs, as a second tap is dropped.
        val started = app.requireExecutor().submit {}
        // The empty task only completes once the executor has reached it, and together with the
        // refresh flag being clear this keeps the import from landing while the scan is still
        // running.
        until { started.isDone && !app.isRefreshing() }
        app.importVoicePack(Uri.fromFile(zip))
        // Waits for the import's refresh to end and for the pack's voice to show up, because the
        // import runs in the background after the call returns.
        until { !app.isRefreshing() && app.repo().get().voices.any { it.id == "eng-USA-Ava" } }
        // Returns the entry as the repository stored it, so later steps match the screen by its
        // display name and find its folder by its id.
        return app.repo().get().voices.first { it.id == "eng-USA-Ava" }
    }

    @Test
    fun homeRemovesALanguageAfterAskingAndAddsOneFromTheAddLanguagePage() {
        page("languages")
        // A long press on the English row opens the removal dialog, and the next line checks that
        // its text promises the voice files will be kept.
        rule.onNodeWithText("英语").performTouchInput { longClick() }
        rule.onNodeWithText("从主页移除英语？这只会停止该语言的自动检测，不会删除语音文件。").assertExists()
        rule.onNodeWithText("移除").performClick()
        shown("已移除语言：英语")
        // Removing the language only takes "eng" out of the detection languages.
        assertFalse("eng" in settings.getDetectionLanguages(emptyList()))
        // The add-language entry sits below the language rows, so it may not be composed until the
        // list is scrolled to it.
        scrollTo(hasTestTag("add-language-entry"))
        rule.onNodeWithTag("add-language-entry").performClick()
        page("add-language")
        // Picking English from the add list puts "eng" back among the detection languages and goes
        // on to that language's add-voice page.
        rule.onNodeWithText("英语").performClick()
        page("add-voice:eng")
        assertTrue("eng" in settings.getDetectionLanguages(emptyList()))
    }

    @Test
    fun storagePermissionButtonAsksForAllFilesAccess() {
        page("languages")
        scrollTo(hasText("允许访问语音目录"))
        rule.onNodeWithText("允许访问语音目录").performClick()
        // Robolectric records the intent the button starts for a result rather than opening system
        // settings.
        val intent = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        // The intent's data names this app's package, so the settings page it opens is the one for
        // this app.
        assertEquals("package:" + rule.activity.packageName, intent.dataString)
    }

    @Test
    fun languagePageSetsItsVoiceAndRemovesAPackWithItsFiles() {
        val pack = importPack()
        // A second English voice is added directly to the repository, so the language page offers
        // both the imported pack and this compact voice.
        app.repo().addVoices(listOf(VoiceEntry("eng-river", "eng", "USA", "river", "cf", "", null, 22050, 100, "compact")))
        // Tells the app its voice list changed, so the screens reload the repository.
        app.notifyRefreshChanged()
        page("languages")
        rule.onNodeWithText("英语").performClick()
        page("language:eng")
        // The compact voice's row label reads "River" with a compact marker, and tapping it saves
        // the voice as the one for "eng".
        rule.onNodeWithText("River（压缩）").performClick()
        assertEquals("eng-river", settings.getVoiceForLanguage("eng"))
        // The folder is resolved before removal, so the test can check afterwards that the pack's
        // files are gone from disk.
        val folder = File(app.canonicalDirOf(pack)!!)
        assertTrue(folder.exists())
        rule.onNodeWithText(pack.voiceDisplayName()).performTouchInput { longClick() }
        rule.onNodeWithText("移除" + pack.voiceDisplayName()).performClick()
        rule.onNodeWithText("移除" + pack.voiceDisplayName() + "及其语音包文件？此操作会删除该包中的所有发音人。").assertExists()
        rule.onNodeWithText("移除").performClick()
        // Removal deletes the repository entry and the folder in the background, so the test polls
        // until both are gone.
        until { app.repo().get().voices.none { it.id == pack.id } && !folder.exists() }
    }

    @Test
    fun catalogVoiceDownloadsFromTheHostWithItsProgressAndCancels() {
        // The served tree contains `voices/eng-usa-river-compact.zip`, and the app's catalog entry
        // for River compact is expected to download from that path.
        val root = Files.createTempDirectory("host").toFile()
        File(root, "voices").mkdirs()
        File(root, "voices/eng-usa-river-compact.zip").writeBytes(PackFixtures.zipPack("river", "en-US", "River", "embedded-compact"))
        bindProbeService(app)
        until { !app.isRefreshing() }
        page("languages")
        rule.onNodeWithText("英语").performClick()
        page("language:eng")
        // The tile's content description joins the voice name with the compact label, and its
        // state description carries the download progress.
        val tile = hasContentDescription("River压缩")
        // Scrolls the River tile into view, taps it, then taps the option whose description starts
        // with the version label to start the download.
        fun download() {
            scrollTo(tile)
            rule.onNode(tile).performClick()
            rule.onNode(hasContentDescription("版本：", substring = true)).performClick()
        }
        // With the server stalling, the download stays at 0%, so the test can watch progress and
        // cancel it before any data arrives.
        TestFileServer(root, Files.createTempDirectory("work").toFile()).use { server ->
            server.stalling = true
            download()
            until { rule.onAllNodes(tile and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "0%")).fetchSemanticsNodes().isNotEmpty() }
            // A second tap on a tile that is downloading cancels it, and the app reports that the
            // download stopped through its refresh message.
            rule.onNode(tile).performClick()
            until { app.getRefreshMessage() == "已停止下载" }
        }
        // A second server without stalling serves the same file, so the download finishes and the
        // pack is imported as eng-USA-River.
        TestFileServer(root, Files.createTempDirectory("work").toFile()).use {
            download()
            until { app.repo().get().voices.any { it.id == "eng-USA-River" } }
        }
    }

    @Test
    fun parametersAreSavedPerVoiceAndRestored() {
        // With a voice in place the home page shows its parameter controls, and they save values
        // under that voice's id.
        app.repo().addVoices(listOf(VoiceEntry("eng-river", "eng", "USA", "river", "cf", "", null, 22050, 100, "compact")))
        app.notifyRefreshChanged()
        page("languages")
        // Reads the voice saved for English, or falls back to the added voice when none has been
        // chosen yet.
        val id = settings.getVoiceForLanguage("eng").ifEmpty { "eng-river" }
        scrollTo(hasTestTag("voice-rate"))
        // A tap at the middle of the rate slider is expected to save a rate of 250.
        rule.onNodeWithTag("voice-rate").performTouchInput { click(center) }
        until { settings.getVoiceParams(id).rate == 250 }
        scrollTo(hasTestTag("voice-pitch"))
        // Takes the second of the "plus 1" buttons, the one on the pitch row, and the test expects
        // the saved pitch to be 102.
        rule.onAllNodesWithContentDescription("加1")[1].performClick()
        until { settings.getVoiceParams(id).pitch == 102 }
        scrollTo(hasTestTag("voice-volume"))
        // Sets the volume slider's progress through its semantics action, and the value 40 is
        // saved unchanged.
        rule.onNodeWithTag("voice-volume").performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        until { settings.getVoiceParams(id).volume == 40 }
        scrollTo(hasContentDescription("语速加倍"))
        rule.onNodeWithContentDescription("语速加倍").performSemanticsAction(SemanticsActions.OnClick)
        // Choosing the 2.0x entry is expected to store a speed of 20, and after restoring the
        // default speed reads 10.
        rule.onNodeWithText("2.0 倍").performClick()
        until { settings.getVoiceParams(id).speed == 20 }
        scrollTo(hasTestTag("voice-restore"))
        rule.onNodeWithTag("voice-restore").performClick()
        // Restore puts back rate 100, pitch 100, volume 80 and speed 10.
        until { settings.getVoiceParams(id).let { it.rate == 100 && it.pitch == 100 && it.volume == 80 && it.speed == 10 } }
    }

    @Test
    fun previewSpeaksTheVoiceThroughTheAppsOwnEngine() {
        val pack = importPack()
        page("languages")
        rule.onNodeWithText("英语").performClick()
        page("language:eng")
        rule.onNodeWithText(pack.voiceDisplayName()).performTouchInput { longClick() }
        rule.onNodeWithText("编辑参数").performClick()
        page("voice:" + pack.id)
        // The voice page creates a `TextToSpeech` instance, and its Robolectric shadow records
        // what the page asks it to speak.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test reports a successful init itself, as a bound engine would through the listener,
        // so the page treats the engine as ready before the preview.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        scrollTo(hasTestTag("voice-preview"))
        rule.onNodeWithTag("voice-preview").performSemanticsAction(SemanticsActions.OnClick)
        // The preview speaks a fixed English sentence and selects the pack's voice by its id as
        // the voice name.
        assertEquals("Hello, this is a voice test.", tts.lastSpokenText)
        assertEquals(pack.id, tts.currentVoice.name)
        // The framework hands the utterance to this package's engine: the service speaks it with that voice.
        val audio = StartDriver().speak(tts.lastSpokenText, pack.lang3, pack.country3, pack.id, ShadowTextToSpeech.getLastParams())
        // The run must end in `done` and produce some PCM bytes, so the voice actually synthesized
        // the text.
        assertEquals("done", audio.calls.last())
        assertTrue(audio.pcm.size() > 0)
    }

    /** A documents app's tree of folders, as the folder picker hands one back: its document ids are paths. */
    class FolderDocuments : ContentProvider() {
        /**
         * Each document id is a file path, so `query` and `openFile` work on that file directly.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                // Lists the children of the folder named by the URI's document id, one row for
                // each child; `listFiles()` is null, and so throws here, when the id is not a
                // readable directory.
                File(DocumentsContract.getDocumentId(uri)).listFiles()!!.forEach { file ->
                    addRow(arrayOf(file.path, file.name, if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream"))
                }
            }
        /**
         * Always opens the file read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Type lookup, insert, delete and update do nothing, since the import only lists and
         * reads.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun importDialogImportsThePickedPackAndFolder() {
        bindProbeService(app)
        until { !app.isRefreshing() }
        rule.onNodeWithContentDescription("更多选项").performClick()
        page("more-options")
        // Opens the import dialog, taps the given button, checks the picker intent's action,
        // answers it with `result` and waits until `voice` is imported.
        fun pick(button: String, action: String, result: Uri, voice: String) {
            rule.onNodeWithText("导入语音包").performClick()
            rule.onNodeWithText(button).performClick()
            val started = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            // Hands the picked URI back as the picker's OK result, the way the activity would
            // receive it.
            shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(result))
            until { !app.isRefreshing() && app.repo().get().voices.any { it.id == voice } }
        }
        val zip = File(app.cacheDir, "ava.zip").apply { writeBytes(PackFixtures.zipPack("ava", "en-US", "Ava", "full")) }
        pick("选择语音包", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip), "eng-USA-Ava")
        // The picked tree's root is the `picked` folder, and it holds one pack folder named
        // `river`.
        val picked = File(app.cacheDir, "picked/river").apply { mkdirs() }
        File(picked, "river.hdr").writeText(PackFixtures.hdr("en-US", "River", "embedded-compact", "river"))
        // The data file holds 100 bytes of filler next to the header that describes the voice.
        File(picked, "river.dat").writeBytes(ByteArray(100) { 7 })
        // Registers the provider under the authority that the tree URI below names.
        Robolectric.setupContentProvider(FolderDocuments::class.java, "test.documents")
        // The tree URI's document id is the path of `picked`, so the provider lists `river` under
        // it.
        pick("选择语音目录", Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri("test.documents", picked.parent), "eng-USA-River")
        // The source folder is still there after the import.
        assertTrue(picked.exists())
    }

    /** The page's background below its rows, 0 (black) to 1 (white). */
    private fun brightness(): Float {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        // Draws the whole window on the UI thread into a bitmap the size of the root view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { rule.runOnUiThread { root.draw(Canvas(it)) } }
        // Samples one pixel halfway across and three quarters down, for example (540, 1500) on a
        // 1080 by 2000 window, below the settings rows.
        return Color.luminance(bitmap.getPixel(root.width / 2, root.height * 3 / 4))
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the brightness checks depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun generalSettingsSaveTheThemeAndTheStartUpScan() {
        rule.onNodeWithContentDescription("更多选项").performClick()
        page("more-options")
        // The general-settings entry is an Android `Button` found by its view tag rather than a
        // compose node, so it is clicked on the UI thread.
        rule.runOnUiThread { rule.activity.window.decorView.findViewWithTag<android.widget.Button>("general-settings-entry").performClick() }
        page("general-settings")
        // The page starts light and turns dark once the dark style is chosen.
        assertTrue(brightness() > 0.5)
        rule.onNodeWithContentDescription("视觉样式").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("深色").performClick()
        // Theme and start-up scan are stored in the `sv_voice_settings` preferences under `ui/`
        // keys.
        val prefs = rule.activity.getSharedPreferences("sv_voice_settings", 0)
        assertEquals("dark", prefs.getString("ui/theme_mode", null))
        assertTrue(brightness() < 0.5)
        // Clicks the switch inside the row tagged `startup-scan`.
        rule.onNode(hasAnyAncestor(hasTestTag("startup-scan")) and isToggleable()).performClick()
        // Reading with a default of true means the test passes only if false was actually written.
        assertFalse(prefs.getBoolean("ui/startup_scan", true))
    }

    @Test
    fun aboutShowsTheAppAndItsVersion() {
        rule.onNodeWithContentDescription("更多选项").performClick()
        // The About row lies further down the options list and must be scrolled into view before
        // it can be clicked.
        scrollTo(hasText("关于"))
        rule.onNodeWithText("关于").performClick()
        page("about")
        rule.onNodeWithText("语音合成").assertExists()
        rule.onNodeWithText("版本：", substring = true).assertExists()
    }
}
