/*
 * Runs the catalog path end to end: the bundled catalog names one downloadable en-US package, and
 * a fixture ZIP is served at that package's URL path by a local test server. The ZIP is downloaded
 * with its size and SHA-256, imported and turned into a repository entry. Each stage hands the
 * next a location under the temporary folder: the download target, then the imported pack, then
 * the engine folders found in it. The import context carries the catalog id and quality id, so the
 * pack can be matched back to its catalog entry.
 */
package app.voice2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.download.CancellationToken
import app.download.DownloadRequest
import app.download.HttpDownloader
import app.download.TestFileServer
import app.voice2.PackFixtures.zipPack
import app.work.Clock
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import scrolling.HdrPackageParser
import tts.vocalizer.voice.VoiceRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceCatalogDownloadTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun catalogPackageIsDownloadedCheckedImportedAndListed() {
        val loader = VoiceCatalogLoader(ApplicationProvider.getApplicationContext<Application>())
        // getValue and single fail unless the catalog has exactly one downloadable package for
        // en-US.
        val pkg = loader.loadCatalog().byLocale.getValue("en-US").downloadablePackages.single()
        val zip = zipPack("river", "en-US", "River", "embedded-compact")
        val www = tmp.newFolder("www")
        File(www, pkg.url.substringAfter("downloads.example/")).apply { parentFile!!.mkdirs() }.writeBytes(zip)
        val file = File(tmp.root, "catalog-1.download")
        TestFileServer(www, tmp.newFolder("tomcat")).use {
            val token = CancellationToken()
            // Each byte is formatted as two lowercase hex digits, giving the checksum the
            // downloaded bytes must match.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
            // The progress callback ignores all three of its arguments.
            token.execute(Clock { HttpDownloader().download(DownloadRequest(pkg.url, zip.size.toLong(), sha256), file, token) { _, _, _ -> } })
        }
        val context = VoicePackImportContext(UpdateSource.CATALOG, pkg.id, pkg.qualityId)
        val pack = VoiceImporter(File(tmp.root, "res/voices")).importVoicePacks(file.inputStream(), "catalog-${pkg.id}.zip", context).entries.single()
        // The context given at import must be read back unchanged from the pack.
        assertEquals(context, HdrPackageParser.voiceToBundleOrThrow(pack))
        val identity = loader.findVoiceForFile(pack, pkg.id)!!
        val repository = VoiceRepository()
        // Each engine folder takes its bridge name from its .bridge file and is described from its
        // first header; !! fails if no entry results.
        repository.addVoices(VoicePackUtils.discoverVoices(pack, identity).map { engine ->
            HdrPackageParser.getFirstHdr(engine, identity).toVoiceEntry(File(engine, ".bridge").readText(), engine.path, null, identity, null)!!
        })
        // The voice is found under eng-USA, the three-letter language and country of the en-US
        // package.
        val voice = repository.get().byLanguageCountry.getValue("${identity.language3}-${identity.country3}").single()
        assertEquals(listOf("eng-USA-River", "cf", "compact"), listOf(voice.id, voice.bridge, voice.tier))
    }
}
