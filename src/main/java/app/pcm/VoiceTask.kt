/*
 * Runs one of several small jobs selected by mode, each taking its inputs from the untyped target,
 * payload and extra fields. The jobs are engine creation, a locked model download, rule evaluation
 * for a dictionary draft, launching a status coroutine, hiding a shown state before calling a
 * callback, requesting storage access, applying system prosody, and importing a voice file. Only
 * the import branch returns a value; every other branch returns Unit.
 */
package app.pcm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.tts.service.ActionLambda
import app.download.CancellationToken
import app.langid.ModelDownloader
import app.voice.VoiceRuleEngine
import app.voice.ui.StatusJob
import app.voice.ui.UserDictionaryDraft
import app.voice.ui.setRevision
import app.voice.ui.setShowing
import app.voice2.VoiceImporter
import app.voice2.VoiceSettings
import com.nuance.android.vocalizer.VocalizerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tts.vocalizer.VocalizerApp
import java.io.File
import java.io.FileInputStream

class VoiceTask(
    val target: Any?,
    val payload: Any?,
    val extra: Any?,
    val mode: Int
) : G1.a_2<Any?> {
    override fun a(): Any? {
        return when (mode) {
            0 -> {
                val request = target as SpeakRequest?
                val host = payload as LegacyEngine
                val failure = extra as Array<Throwable?>
                try {
                    // Builds the engine only when none exists yet and the request, if there is
                    // one, is not cancelled; otherwise this branch does nothing.
                    if ((request == null || !request.cancelRequested) && host.engine == null) {
                        val packs = LegacyPackProvider(host.packDir ?: host.vocalizerApp.filesDir)
                        packs.headers
                        val engine = VocalizerEngine(host.vocalizerApp, packs)
                        engine.setListener(host.pendingHolder)
                        engine.setAudioOutputListener(host.pendingHolder, true)
                        host.initFailed = false
                        // The engine is stored on the host before initialize(), so if initialize
                        // throws the engine stays set and the host is marked not ready.
                        host.engine = engine
                        engine.initialize()
                        if (engine.isInitialized) host.setEngineReady(true)
                    }
                } catch (t: Throwable) {
                    failure[0] = t
                    host.setEngineReady(false)
                }
                Unit
            }

            1 -> {
                val downloader = target as ModelDownloader
                val token = payload as CancellationToken
                // Locking the downloader serializes downloads that share it; the token's
                // throwIfCancelled serves as the cancellation check.
                synchronized(downloader) {
                    downloader.download(token, token::throwIfCancelled, extra as ActionLambda)
                }
                Unit
            }

            2 -> {
                val draft = target as UserDictionaryDraft
                val input = payload as MutableState<String?>
                (extra as MutableState<String?>).value = runCatching {
                    VoiceRuleEngine.evaluate(draft.toEntry(0), input.value)
                }.fold(
                    onSuccess = { it },
                    onFailure = { "规则无效：${it.message.orEmpty()}" }
                )
                Unit
            }

            3 -> {
                val app = payload as VocalizerApp
                val status = extra as MutableState<String?>
                (target as CoroutineScope).launch(block = StatusJob(app, status, null))
                Unit
            }

            4 -> {
                setShowing(extra as MutableState<Boolean>, false)
                (target as (Any?) -> Any?).invoke(payload)
                Unit
            }

            5 -> {
                // Android 11 and later open the all-files-access settings page for this package;
                // older versions request read and write storage permissions through the extra
                // launcher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val uri = Uri.parse("package:${(payload as Activity).packageName}")
                    (target as ActivityResultLauncher<Intent>).launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
                } else {
                    (extra as ActivityResultLauncher<Array<String>>).launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
                Unit
            }

            6 -> {
                (target as VoiceSettings).trySetSystemProsody(true, true)
                val revision = payload as MutableIntState
                // The revision counter is bumped after the prosody change so that readers of that
                // state see an update.
                setRevision(revision, revision.intValue + 1)
                (extra as MutableState<Boolean>).value = false
                Unit
            }

            else -> {
                val importer = payload as VoiceImporter
                val name = extra as String
                val file = target as File
                // use closes the stream even when the import throws; the import's result is
                // returned from this task.
                FileInputStream(file).use { input -> VoiceImporter.importFromStream(importer, input, name) }
            }
        }
    }
}
