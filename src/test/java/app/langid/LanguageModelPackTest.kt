/*
 * Drives the app's language-model pack through download, digest failure, cancel, enable and
 * delete, against a TestFileServer that serves a main.vlid of the real size. Each test acts
 * through the app's own calls, then polls app.modelManager.state with await until the wanted
 * status appears. It then checks the messages, the flags and the files left in the model folder.
 * serve starts the server before each test, and stop closes it afterwards, which also restores the
 * download host.
 */
package app.langid

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.download.TestFileServer
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tts.vocalizer.VocalizerApp

/** The language-model pack as the app's settings drive it, against a file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LanguageModelPackTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<VocalizerApp>()
    /**
     * The folder where the pack installs its files. Every test that ends without a model expects
     * it to exist and be empty.
     */
    private val modelDir get() = File(app.filesDir, "language-models/language-model-v1")
    private lateinit var server: TestFileServer

    @Before
    fun serve() {
        val root = tmp.newFolder("www")
        // The real main model's size with other bytes (sparse), so only its digest can refuse it.
        File(root, "language-models/language-model-v1").mkdirs()
        RandomAccessFile(File(root, "language-models/language-model-v1/main.vlid"), "rw").use { it.setLength(150_836_676L) }
        server = TestFileServer(root, tmp.newFolder("tomcat"))
    }

    @After
    fun stop() = server.close()

    /** The pack's state once [done] holds, each state met on the way noted in [seen]. */
    private fun await(seen: MutableList<LanguageModelProgress> = ArrayList(), done: (LanguageModelProgress) -> Boolean): LanguageModelProgress {
        // Polls every 2 ms for up to 60 s and fails with the last state it saw. A state shorter
        // than one poll can be missed, so seen holds only the states observed, with repeats
        // merged.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val value = app.modelManager.state.value
            if (seen.lastOrNull() != value) seen += value
            if (done(value)) return value
            check(System.currentTimeMillis() < end) { "stuck at $value" }
            Thread.sleep(2)
        }
    }

    /** Switching enhancement on with no model asks to download, and the user confirms. */
    private fun confirmDownload() {
        // Waiting for MISSING first lets the start-up check finish before enhancement is switched
        // on.
        await { it.status == PackState.MISSING }
        app.updateLanguageEnhancement()
        assertEquals("需要下载共计 151.8 MB 的模型，是否继续？", await { it.status == PackState.CONFIRM_DOWNLOAD }.message)
        app.confirmLanguageEnhancementDownload()
    }

    @Test
    fun downloadFetchesWithProgressFailsAtTheDigestCheckAndCanBeRetried() {
        confirmDownload()
        val seen = ArrayList<LanguageModelProgress>()
        // The served bytes have the right size, so the download runs to its end and only the
        // digest check refuses them.
        val failed = await(seen) { it.status == PackState.FAILED }
        assertEquals("下载文件校验失败", failed.message)
        assertFalse(failed.enabled || failed.modelsPresent || failed.downloadInProgress)
        assertTrue(seen.any { it.status == PackState.DOWNLOADING && it.downloadedBytes in 1 until 150_836_676L })
        // 146800640 is 35 × 4 MiB, the start of the segment that holds the last byte of the
        // 150836676-byte file. So the whole file was requested.
        assertTrue(server.requests.any { it.startsWith("bytes=146800640-") })
        assertEquals(emptyList<String>(), modelDir.list()!!.toList())
        app.updateLanguageEnhancement()
        await { it.status == PackState.CONFIRM_DOWNLOAD }
    }

    @Test
    fun cancelDuringTheDownloadStopsItAndLeavesNoFiles() {
        // Ranged requests now wait on the server's latch, so the download stays in progress until
        // it is canceled or the server closes.
        server.stalling = true
        confirmDownload()
        // The filter logs the second segment's request before holding it, so this loop ends once
        // the download is under way.
        while (server.requests.none { it.startsWith("bytes=4194304-") }) Thread.sleep(20)
        assertTrue(File(modelDir, "main.vlid.download").exists())
        app.cancelLanguageEnhancement()
        val canceled = await { it.status == PackState.CANCELED }
        assertFalse(canceled.enabled || canceled.modelsPresent || canceled.downloadInProgress)
        assertEquals(emptyList<String>(), modelDir.list()!!.toList())
    }

    @Test
    fun modelInPlaceStaysOffAtStartIsEnabledUsedForDetectionAndDeleted() {
        // A model made here (ModelDetectionTest's) under both names, with their sizes and digests.
        val model = ModelDetectionTest::class.java.getDeclaredMethod("writeModel").apply { isAccessible = true }.invoke(ModelDetectionTest()) as ByteArray
        val sha256 = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
        modelDir.mkdirs()
        val artifacts = listOf("main.vlid", "short.vlid").map { File(modelDir, it).writeBytes(model); Artifact(it, model.size.toLong(), sha256) }
        // The ready file lists each artifact on its own line as name, size and digest, matching
        // the downloader set next.
        File(modelDir, "ready").writeText(artifacts.joinToString("\n") { "${it.name} ${it.bytes} ${it.sha256}" })
        app.modelDownloader = ModelDownloader(modelDir, artifacts)
        app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE).edit().putStringSet("detection/languages", setOf("eng", "fra")).commit()
        // The language the app's detector names, and whether a model (main or short) named it.
        val detect = { app.buildDetector().identify("bonjour le bonjour", listOf("eng", "fra"), { false }, false).let { it.language to it.reason.endsWith("model_evidence") } }

        val found = await { it.status != PackState.CHECKING }
        // A model already in place is found at start but left disabled.
        assertEquals(listOf(PackState.READY, true, false), listOf(found.status, found.modelsPresent, found.enabled))
        // The second value is whether a model named the language. false here shows the disabled
        // model is not used.
        assertFalse(detect().second)
        app.updateLanguageEnhancement()
        await { it.enabled }
        assertEquals("fra" to true, detect())

        app.showModelDeleteConfirmation()
        app.confirmLanguageEnhancementDeletion()
        val deleted = await { it.status == PackState.MISSING }
        assertFalse(deleted.enabled || deleted.modelsPresent)
        assertEquals(emptyList<String>(), modelDir.list()!!.toList())
        assertFalse(detect().second)
    }
}
