/*
 * Tests the importer on containers built in memory: stored ZIPs, a compound file holding cabinets,
 * and ZIPs that must be refused, then tests the tier classifier on its own. Every import goes into
 * res/voices under the test's temporary folder. installAndDescribe then turns each new pack into
 * voice entries by discovering its engine folders and reading the first header of each. The
 * assertions pin the pack folder name, the import-source marker, the handling of a repeated
 * import, where the data file ends up and the exact IOException message for each refusal.
 */
package app.voice2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import app.voice2.PackFixtures.cab
import app.voice2.PackFixtures.hdr
import app.voice2.PackFixtures.zipOf
import app.voice2.PackFixtures.zipPack
import scrolling.HdrPackageParser

class VoicePackImportTest {
    @get:Rule val tmp = TemporaryFolder()

    private val manual = VoicePackImportContext(UpdateSource.MANUAL, "", "")

    /**
     * A fresh importer per call, always over the same root, so a later import sees what an earlier
     * one left there.
     */
    private fun importer() = VoiceImporter(File(tmp.root, "res/voices"))

    /** Imports [data], builds the engine cache of each new pack and describes its voice. */
    private fun installAndDescribe(set: VoiceSet) = set.entries.flatMap { pack ->
        VoicePackUtils.discoverVoices(pack, null).map { engine ->
            val bridge = File(engine, ".bridge").readText()
            // The engine folder's path becomes the entry's tag, which the tests read back with
            // File(voice.tag).
            HdrPackageParser.getFirstHdr(engine, null).toVoiceEntry(bridge, engine.path, null, null, null)!!
        }
    }

    @Test
    fun zipPackIsImportedDeduplicatedCachedAndDescribed() {
        val zip = zipPack("ava", "en-US", "Ava", "embedded-compact")
        val first = importer().importVoicePacks(ByteArrayInputStream(zip), "ava.zip", manual)
        val pack = first.entries.single()
        // The folder joins the pack name with a quality suffix; the embedded-compact model gives
        // quality-compact here.
        assertEquals("ava-quality-compact", pack.name)
        assertEquals("source=manual\n", File(pack, ".vocalizer-import-source").readText())

        // The same bytes under another file name add nothing: index is 1, tags name the existing
        // pack and entries is empty.
        val again = importer().importVoicePacks(ByteArrayInputStream(zip), "copy.zip", manual)
        assertEquals(1, again.index)
        assertEquals(listOf(pack), again.tags)
        assertTrue(again.entries.isEmpty())

        val voice = installAndDescribe(first).single()
        assertEquals(listOf("eng-USA-Ava", "eng", "USA", "cf", "compact"), listOf(voice.id, voice.lang3, voice.country3, voice.bridge, voice.tier))
        val engine = File(voice.tag)
        // After installAndDescribe the 100-byte data file is in the engine folder next to
        // pipeline.hdr and no longer in the pack folder.
        assertTrue(File(engine, "pipeline.hdr").isFile && File(engine, "ava.dat").length() == 100L)
        assertFalse(File(pack, "ava.dat").exists())
    }

    @Test
    fun msiWithCabsIsImportedToALegacyPack() {
        // 200 zero bytes with the ASCII letters NVAR written at offset 72.
        val data = ByteArray(200).also { "NVAR".toByteArray().copyInto(it, 72) }
        val msi = ByteArrayOutputStream().also { out ->
            POIFSFileSystem().use { fs ->
                fs.createDocument(ByteArrayInputStream(cab("tingting.hdr", hdr("zh-CN", "Tingting", "embedded-pro", "tingting").toByteArray(), mszip = true)), "Data1.cab")
                // The header cabinet is MSZIP and the data cabinet is stored, so both block kinds
                // are read; the Other stream is not a cabinet.
                fs.createDocument(ByteArrayInputStream(cab("tingting.dat", data, mszip = false)), "Data2.cab")
                fs.createDocument(ByteArrayInputStream(ByteArray(64)), "Other")
                fs.writeFilesystem(out)
            }
        }.toByteArray()
        val set = importer().importArchive(ByteArrayInputStream(msi), "tingting.msi", manual)
        // The embedded-pro model gives quality-plus, and the voice is described with the legacy
        // bridge and a broker.hdr in its engine folder.
        assertEquals("tingting-quality-plus", set.entries.single().name)
        val voice = installAndDescribe(set).single()
        assertEquals(listOf("zho-CHN-Tingting", "zho", "CHN", "legacy", "plus"), listOf(voice.id, voice.lang3, voice.country3, voice.bridge, voice.tier))
        assertTrue(File(voice.tag, "broker.hdr").isFile)
    }

    @Test
    fun corruptZipAndEscapingPathAreRefused() {
        val good = zipPack("ava", "en-US", "Ava", "embedded-compact")
        // A stored entry whose bytes no longer match its CRC
        val corrupt = good.copyOf().also { bytes ->
            val at = String(bytes, Charsets.ISO_8859_1).indexOf("ava/ava.dat") + "ava/ava.dat".length + 10
            // The test relies on the spot ten bytes past the first occurrence of the entry name
            // falling inside the stored run of 7s, so writing 8 there breaks that entry's CRC.
            bytes[at] = 8
        }
        // This entry name would resolve outside the import root.
        val escaping = zipOf("../ava.dat" to ByteArray(10))
        for ((bytes, message) in listOf(corrupt to "ZIP 文件校验失败", escaping to "ZIP 路径越界")) {
            // runCatching keeps the loop going; if nothing is thrown, the cast fails the test.
            val error = runCatching { importer().importVoicePacks(ByteArrayInputStream(bytes), "bad.zip", manual) }.exceptionOrNull()
            assertEquals(message, (error as IOException).message)
        }
        // After both refusals, res holds only the voices folder, and that folder is empty.
        assertEquals(listOf("voices"), File(tmp.root, "res").list()!!.toList())
        assertTrue(File(tmp.root, "res/voices").list()!!.isEmpty())
    }

    @Test
    fun stemOfACompletePipelineDecidesTheTier() {
        val broker = "pipeline/enu/ava/22/full_vssq5f22/text/pcm"
        // With the same stem, the tier is premium-high when the header text holds the broker
        // string and the last argument is true, and unknown with empty header text and false.
        assertEquals(ModelTier.PREMIUM_HIGH, VoiceClassifier.detectFromNames("full_vssq5f22", "", broker, "<HEADER>$broker</HEADER>", true))
        assertEquals(ModelTier.UNKNOWN, VoiceClassifier.detectFromNames("full_vssq5f22", "", broker, "", false))
    }
}
