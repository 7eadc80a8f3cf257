/*
 * Probes voice pack files for usable voices by binding a probe service for each pack and turning
 * the bundles it returns into voice entries. probeFiles picks an import context and an optional
 * catalog identity for each candidate and passes each discovered pack to probePack. probePack
 * chooses a probe scheme and adds either resolved entries or a failure label to the shared
 * ProbeResults. All of this must run off the main thread, because each probe blocks for up to 30
 * seconds.
 */
package app.pcm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.util.Log
import app.compat.BundleApi33
import app.probe.ProbeResults
import app.voice2.ModelTier
import app.voice2.ProbeConnection
import app.voice2.UpdateSource
import app.voice2.VoiceCatalogIdentity
import app.voice2.VoiceCatalogLoader
import app.voice2.VoiceClassifier
import app.voice2.VoicePackImportContext
import app.voice2.VoicePackUtils
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceProbeService
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class VoiceProber(val app: VocalizerApp, kind: Int) {
    fun probeFiles(files: Array<out File?>, contextForAll: VoicePackImportContext?): ProbeResults {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Voice probing must run off the UI thread" }
        val results = ProbeResults()
        val loader = VoiceCatalogLoader(app)
        for (file in VoicePackUtils.collectCandidates(files)) {
            // Context precedence is the caller's shared context first, then what the parser
            // returns for this file, then a manual import with empty ids.
            val context = contextForAll ?: HdrPackageParser.voiceToBundleOrThrow(file) ?: VoicePackImportContext(UpdateSource.MANUAL, "", "")
            // Catalog identity is looked up only for catalog-sourced packs; otherwise it is null
            // and the logged fields fall back to empty strings.
            val packets = if (context.source == UpdateSource.CATALOG) loader.findVoiceForFile(file, context.packageId) else null
            DiagnosticLog.logEvent("framework.voice_catalog_identity", "pack=${file.name};source=${context.source};package=${packets?.packageInfo?.id ?: ""};quality=${context.catalogQualityId};lang=${packets?.language3 ?: ""};country=${packets?.country3 ?: ""}")
            try {
                // An IOException while discovering voices in one file is logged and recorded as a
                // failure, and the loop moves on to the next file.
                for (raw in VoicePackUtils.discoverVoices(file, packets)) probePack(raw, results, file.name, packets, context)
            } catch (e: IOException) {
                Log.w("Vocalizer", "Skipping failed voice pack $file", e)
                DiagnosticLog.logEvent("framework.voice_pack_probe_failed", "pack=${file.name};error=${e.message.orEmpty()}")
                (results.failures as ArrayList<String>).add("${file.name}：${e.message}")
            }
        }
        return results
    }

    fun probePack(file: File, results: ProbeResults, displayName: String, identity: VoiceCatalogIdentity?, context: VoicePackImportContext) {
        val failures = results.failures as ArrayList<String>
        try {
            // An optional `.bridge` file names the probe scheme; unreadable markers are ignored.
            val scheme = runCatching { File(file, ".bridge").takeIf(File::isFile)?.readText(Charsets.UTF_8)?.trim() }.getOrNull()
            // Scheme choice: a vauto or vex marker is used as is. Otherwise a CF pack goes to the
            // cf probe, and a broker directory falls back to legacy when cf yields nothing or
            // throws. For example, a broker directory that has no marker and is not CF runs only
            // the legacy probe.
            val parsed = when {
                scheme == "vauto" -> probeService(file, "vauto")
                scheme == "vex" -> probeService(file, "vex")
                else -> {
                    var result: List<VoiceEntry> = if (VoicePackUtils.isCfPack(file)) {
                        try {
                            probeService(file, "cf")
                        } catch (e: IOException) {
                            // Outside a broker directory there is no fallback, so the CF error is
                            // rethrown and recorded as this pack's failure below.
                            if (!VoicePackUtils.isBrokerDir(file)) throw e
                            Log.w("Vocalizer", "CF rejected pack; trying legacy $file", e)
                            emptyList()
                        }
                    } else {
                        emptyList()
                    }
                    if (result.isEmpty() && VoicePackUtils.isBrokerDir(file)) result = probeService(file, "legacy")
                    result
                }
            }
            // An empty probe result is recorded as a failure with only the display name.
            if (parsed.isEmpty()) failures.add(displayName) else (results.voices as ArrayList<VoiceEntry>).addAll(resolveEntries(file, parsed, identity, context))
        } catch (e: IOException) {
            Log.w("Vocalizer", "Skipping failed voice pack $file", e)
            failures.add("$displayName：${e.message.orEmpty()}")
        }
    }

    @Throws(IOException::class)
    fun probeService(packDir: File, preferredKind: String): ArrayList<VoiceEntry> {
        val connection = ProbeConnection(packDir, preferredKind)
        // Each call binds its own connection; a bind failure becomes an IOException, so the caller
        // records it like any other pack failure.
        if (!app.bindService(Intent(app, VoiceProbeService::class.java), connection, Context.BIND_AUTO_CREATE)) throw IOException("Cannot bind voice probe")
        try {
            // Waits at most 30 seconds. An interrupt is re-asserted on the thread and reported as
            // an IOException.
            val completed = try { connection.latch.await(30000L, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); throw IOException("Voice probe interrupted", e) }
            if (!completed) {
                // The probe runs in its own process; kill it when it hangs.
                if (connection.pid > 0 && connection.pid != Process.myPid()) Process.killProcess(connection.pid)
                throw IOException("Voice probe timed out")
            }
            val result = connection.data
            // A missing reply and a reply that carries an error key both become an IOException,
            // using the error text when there is one.
            if (result == null || result.containsKey("error")) throw IOException(result?.getString("error") ?: "Voice probe crashed or rejected this pack")
            // On API 33 and later the list is read through the typed helper. A missing list yields
            // no entries, which probePack counts as a failure.
            val bundles: Iterable<Bundle> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BundleApi33.getVoiceBundles(result) else result.getParcelableArrayList<Bundle>("voices")) ?: emptyList()
            return bundles.mapTo(ArrayList<VoiceEntry>()) { HdrPackageParser.voiceFromBundle(it) }
        } finally {
            // Runs on every exit, including timeouts, so the connection is always marked closed
            // and unbound.
            connection.closed = true
            app.unbindService(connection)
        }
    }

    companion object {
        /**
         * Produces one entry per probed voice, in input order. Matched metadata supplies the entry
         * and the tier, with withVoiceLocale as the fallback when toVoiceEntry returns null. Any
         * exception falls back to classifying the voice from its model name alone.
         */
        @JvmStatic
        fun resolveEntries(file: File, entries: List<VoiceEntry>, identity: VoiceCatalogIdentity?, context: VoicePackImportContext?): ArrayList<VoiceEntry> =
            ArrayList<VoiceEntry>(entries.size).also { result ->
                for (voice in entries) result.add(runCatching {
                    val metadata = HdrPackageParser.findMatchingHdr(file, voice, identity)
                    val tier = VoiceClassifier.resolveCatalogType(VoiceClassifier.detectFromMetadata(metadata), context)
                    // An UNKNOWN tier passes a null key instead of its own key.
                    metadata.toVoiceEntry(voice.bridge, file.path, voice, identity, tier.key.takeIf { tier != ModelTier.UNKNOWN }) ?: with(VoicePackUtils) { voice.withVoiceLocale(tier) }
                }.getOrElse {
                    // Metadata failed: classify from the model name alone.
                    with(VoicePackUtils) { voice.withVoiceLocale(VoiceClassifier.resolveCatalogType(VoiceClassifier.detectFromNames(voice.model, null, null, null, true), context)) }
                })
            }
    }
}
