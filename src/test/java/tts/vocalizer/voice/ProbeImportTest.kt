/*
 * Checks the Messenger replies of VoiceProbeService and the app's ZIP import against a pack built
 * from files. Requests go straight to the service's binder. Replies land on a main-looper handler,
 * which idleUntil pumps while the work runs on other executors. The import test zips the same
 * files under an Ava folder and waits for refreshing to end.
 */
package tts.vocalizer.voice

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tts.vocalizer.VocalizerApp
import tts.vocalizer.bindProbeService

/** Packs probed by VoiceProbeService over its Messenger protocol, and a ZIP imported by the app. */
@RunWith(RobolectricTestRunner::class)
class ProbeImportTest {
    private val app get() = ApplicationProvider.getApplicationContext<VocalizerApp>()

    private val files = mapOf(
        "pipeline.hdr" to "<NUANCE><HEADER><BROKERSTRING>pipeline/x/Ava/22/full/text/pcm</BROKERSTRING><langietf>en-US</langietf>" +
            "<voice>Ava</voice><voicemodel>full</voicemodel><frequencyhz>22050</frequencyhz></HEADER></NUANCE>",
        "pipeline.dat" to "data",
    )

    /** Runs the main looper until [done]; the service and the app work on their own executors. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep in each give about five seconds before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun probeServiceAnswersWithThePacksVoicesOrAnError() {
        app.requireExecutor().submit {}.get() // the start-up scan ends before the pack is written
        val service = Robolectric.buildService(VoiceProbeService::class.java).create().get()
        val replies = ArrayList<Message>()
        val client = Messenger(object : Handler(Looper.getMainLooper()) {
            // Message.obtain copies msg, because the looper recycles the original once
            // handleMessage returns.
            override fun handleMessage(msg: Message) { replies += Message.obtain(msg) }
        })
        fun probe(path: String, bridge: String): Bundle {
            replies.clear()
            // What 1 is the request. The assertion below requires the service to answer with what
            // 2 and then what 3, in that order.
            Messenger(service.onBind(null)).send(Message.obtain(null, 1).apply {
                data = Bundle().apply { putString("path", path); putString("bridge", bridge) }
                replyTo = client
            })
            idleUntil { replies.any { it.what == 3 } }
            assertEquals(listOf(2, 3), replies.map { it.what })
            // The second reply (what 3) carries the result bundle: voices on success, or an error
            // string.
            return replies[1].data
        }
        val pack = File(app.voicesDir(), "cf-Ava").apply { mkdirs() }
        files.forEach { (name, text) -> File(pack, name).writeText(text) }
        val voices = probe(pack.path, "cf").getParcelableArrayList<Bundle>("voices")!!
        assertEquals(listOf("eng-USA-Ava"), voices.map { it.getString("id") })
        // An empty folder outside the voices directory gives an error string instead of voices.
        assertEquals("语音包与引擎不兼容或资源不完整", probe(File(app.cacheDir, "elsewhere").apply { mkdirs() }.path, "cf").getString("error"))
    }

    @Test
    fun zipPackIsImportedProbedAndRegistered() {
        bindProbeService(app)
        app.requireExecutor().submit {}.get()
        val zip = File(app.cacheDir, "ava.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { (name, text) -> out.putNextEntry(ZipEntry("Ava/$name")); out.write(text.toByteArray()) }
        }
        app.importVoicePack(Uri.fromFile(zip))
        idleUntil { !app.isRefreshing() }
        assertEquals(listOf("eng-USA-Ava"), app.repo().get().voices.map { it.id })
        // The message is cut after its first full stop, so any later sentences are not compared.
        assertEquals("已导入并注册 1 个语音包，跳过 0 个重复包，原压缩包已删除。", app.getRefreshMessage().substringBefore("。") + "。")
    }
}
