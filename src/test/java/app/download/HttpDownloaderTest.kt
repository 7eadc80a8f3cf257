/*
 * Tests HttpDownloader against a local file server that serves a random file of 9 MiB and 1000
 * bytes. A download split into byte-range segments finishes and resumes a dropped segment from
 * where it stopped. Segments finished by an earlier call are reused only while the recorded ETag
 * matches. A wrong SHA-256 is refused and no temporary file is kept, and a cancel ends a stalled
 * download.
 */
package app.download

import app.work.Clock
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HttpDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The size gives three 4 MiB segments: 0-4194303, 4194304-8388607 and a short last one,
     * 8388608-9438183.
     */
    private val data = Random(5).nextBytes(9 * 1024 * 1024 + 1000)
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private lateinit var server: TestFileServer
    private val file by lazy { File(tmp.root, "catalog-pack.download") }

    @Before
    fun serve() {
        val root = tmp.newFolder("www")
        File(root, "voices").mkdir()
        File(root, "voices/pack.bin").writeBytes(data)
        server = TestFileServer(root, tmp.newFolder("tomcat"))
    }

    @After
    fun stop() = server.close()

    /**
     * Each call asks for the whole file with its size and digest and ignores progress; it runs
     * through token.execute, so a cancel on the token reaches it.
     */
    private fun download(token: CancellationToken = CancellationToken(), sha: String = sha256) =
        token.execute(Clock { HttpDownloader().download(DownloadRequest("https://downloads.example/voices/pack.bin", data.size.toLong(), sha), file, token) { _, _, _ -> } })

    @Test
    fun fileIsDownloadedResumedAfterADroppedConnectionAndChecked() {
        // The server cuts the second segment after 1,000,000 bytes, so the resume asks from
        // 4194304 + 1000000 = 5194304.
        server.dropSecondSegmentAfter = 1_000_000
        assertEquals(data.size.toLong(), download())
        assertArrayEquals(data, file.readBytes())
        // The second segment went on from the byte where the connection dropped, if unchanged.
        val etag = server.requests.first { it.startsWith("bytes=4194304-") }.substringAfter('|')
        assertTrue(etag.startsWith("\""))
        assertTrue("bytes=5194304-8388607|$etag" in server.requests)
        // No other file starting with "catalog-" is left beside the finished download.
        assertEquals(listOf(file.name), tmp.root.list()!!.filter { it.startsWith("catalog-") })
    }

    @Test
    fun finishedSegmentsAreKeptForTheNextCallUnlessTheFileChanged() {
        download()
        // Index 1 of the temporary files serves as the record, holding the URL, size, ETag and
        // finished segments.
        val record = HttpDownloader.tempFilesFor(file)[1]
        // A record of an earlier, unfinished call: segment 0 done, for this file's ETag
        val earlier = "url=https\\://downloads.example/voices/pack.bin\nbytes=${data.size}\netag=${server.requests[1].substringAfter('|')}\nsegment.0=x\n"
        record.writeText(earlier)
        server.requests.clear()
        download()
        // Segment 0 is not fetched again: besides a one-byte range 0-0, only segments 1 and 2 are
        // requested.
        assertEquals(listOf("bytes=0-0", "bytes=4194304-8388607", "bytes=8388608-9438183"), server.requests.map { it.substringBefore('|') }.sorted())
        record.writeText(earlier.replace("etag=", "etag=\"old\""))
        server.requests.clear()
        download()
        // With a different ETag in the record, segment 0 is not reused and four requests are made.
        assertEquals(4, server.requests.size)
    }

    @Test
    fun badDigestIsRefusedAndNothingKept() {
        // A digest that does not match the data ends in an IOException with this message, and
        // every temporary file is removed.
        val error = runCatching { download(sha = "0".repeat(64)) }.exceptionOrNull()
        assertEquals("下载文件校验失败", (error as IOException).message)
        assertTrue(HttpDownloader.tempFilesFor(file).none(File::exists))
    }

    @Test
    fun cancelStopsARunningDownload() {
        server.stalling = true
        val token = CancellationToken()
        var outcome: Throwable? = null
        val worker = thread { outcome = runCatching { download(token) }.exceptionOrNull() }
        // Waits for the second segment's request, so the cancel lands while the stalling server
        // holds the download.
        while (server.requests.none { it.startsWith("bytes=4194304-") }) Thread.sleep(20)
        token.cancel()
        worker.join(5_000)
        assertFalse(worker.isAlive)
        // The worker must finish within five seconds and report a CancellationException.
        assertTrue(outcome is CancellationException)
    }
}
