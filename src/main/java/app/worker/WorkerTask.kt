/*
 * Each kind casts first, second and third to the types its job expects, and a mismatch throws
 * ClassCastException. Kind 0 starts emoji font loading on a supplied executor, and kind 1 runs an
 * action and then wakes threads waiting on the request. Kind 2 forwards an utterance id to a
 * previewer's listener. Any other kind checks a voice pack path against storage roots, lists and
 * optionally test-synthesizes its voices, and replies through a Messenger with either a voices
 * list or an error string.
 */
package app.worker

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log
import app.emoji.SpeechSequence
import app.fonts.findEmojiFontProvider
import app.loader.LoaderCallback
import app.pcm.SpeakRequest
import app.pcm.VexSupport
import app.voice.ui.SpeechPreviewer
import app.voice2.PcmBuffer
import app.voice2.TtsSettings
import app.voice2.VoicePackUtils
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.VexProxyRouter
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceProbeService
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/** Runs one of several background jobs, selected by [kind]. */
class WorkerTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val speech = first as SpeechSequence
                val retainedRequest = second as LoaderCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // A missing provider becomes an exception, so the catch below reports it to
                    // retainedRequest and shuts down the executor.
                    val getter = (speech.context as Context).findEmojiFontProvider()
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val cache = getter.loader as PhraseCache
                    // The executor is stored on the loader's cache under its lock before load is
                    // called.
                    synchronized(cache.lock) { cache.executor = executor }
                    getter.loader.load(FontLoadCallback(retainedRequest, executor))
                } catch (error: Throwable) {
                    retainedRequest.onFailed(error)
                    executor.shutdown()
                }
            }
            1 -> {
                val request = first as SpeakRequest
                val retainedRequest = second as () -> Any?
                val flags = third as Array<Boolean>
                try {
                    // A cancelled request skips the action but still reaches the finally block.
                    if (!request.cancelRequested) retainedRequest()
                } finally {
                    // Setting flags[0] and notifying inside the request's monitor wakes any thread
                    // waiting on the request even when the action throws, and a waiter that checks
                    // flags[0] under the same lock cannot miss the signal.
                    synchronized(request) {
                        flags[0] = true
                        (request as java.lang.Object).notifyAll()
                    }
                }
            }
            2 -> {
                val callback = first as String?
                val receiver = second as SpeechPreviewer
                val utteranceId = third as String
                // A null callback or one that differs from lastUtteranceId is ignored, so only the
                // current utterance reaches the listener.
                if (callback != null && receiver.lastUtteranceId == callback) receiver.listener.invoke(utteranceId)
            }
            else -> {
                val request = first as VoiceProbeService
                val data = second as Bundle
                val replyTo = third as Messenger
                val result = Bundle()
                val app = request.application as VocalizerApp
                val bridgeName = data.getString("bridge", "")
                // The bridge is obtained before the try, so the finally releases it on every path
                // through the probe.
                val bridge = app.bridge(bridgeName)
                try {
                    val input = File(data.getString("path", ""))
                    // Canonicalizing resolves relative segments and links before the root check,
                    // and Path.startsWith compares whole name components rather than string
                    // prefixes.
                    val canonical = input.getCanonicalFile()
                    val roots = VoicePackUtils.collectCandidates(app.storageDirs())
                    var matched = false
                    for (root in roots) {
                        // Accept the root itself, or a path below it whose parent folder is ".engine".
                        if (canonical != root && (!canonical.toPath().startsWith(root.toPath()) || canonical.getParentFile()?.getName() != ".engine")) continue
                        val voices: Iterable<VoiceEntry> = when {
                            // Any bridge name other than these three falls through to cfEngine,
                            // and a missing engine throws into the catch below.
                            bridgeName == "vauto" -> (app.vautoEngine ?: throw IllegalStateException("Required value was null.")).listVoices(canonical)
                            bridgeName == "vex" -> (app.vexEngine ?: throw IllegalStateException("Application not initialized")).listVoices(canonical)
                            bridgeName == "legacy" -> (app.legacyEngine ?: throw IllegalStateException("Application not initialized")).listVoices(canonical)
                            else -> (app.cfEngine ?: throw IllegalStateException("Application not initialized")).listVoices(canonical)
                        }
                        // Vex voices are test-synthesized only when the engine can actually run here.
                        val vexProbe = if (bridgeName == "vex") {
                            if (app.vexEngine == null) throw IllegalStateException("Application not initialized")
                            // In a 32-bit process only VexSupport availability matters, while a
                            // 64-bit process also needs VexProxyRouter.
                            VexSupport.logger.isVexAvailable() && (!Process.is64Bit() || VexProxyRouter.isAvailable())
                        } else {
                            false
                        }
                        val valid = ArrayList<Bundle?>()
                        for (voice in voices) {
                            val output = PcmBuffer()
                            val s = TtsSettings.DEFAULT
                            bridge.setParams(s.rate, s.pitch, s.volume)
                            // && binds tighter than ||, so for any bridge except vauto with
                            // vexProbe false, every voice is accepted without synthesis. Otherwise
                            // the voice must synthesize the text "1" with status 0 and produce
                            // audio without a failure flag.
                            val usable = bridgeName != "vauto" && !vexProbe || bridge.synthesize("1", voice, output) == 0 && output.hasAudio() && !output.failed
                            // For vauto, one failing voice aborts the whole pack with the engine's
                            // lastError, while other bridges just leave an unusable voice out.
                            if (bridgeName == "vauto" && !usable) throw IllegalStateException((app.vautoEngine ?: throw IllegalStateException("Required value was null.")).lastError)
                            if (usable) valid.add(HdrPackageParser.voiceToBundle(voice))
                        }
                        // The limit is checked after every voice is tested, so a pack with 1001
                        // usable voices becomes an error rather than a truncated list.
                        if (valid.size > 1000) throw IllegalStateException("Too many voices in one pack")
                        result.putParcelableArrayList("voices", valid)
                        matched = true
                        break
                    }
                    // On this path and on any exception caught below, the result carries only an
                    // error string and no voices key.
                    if (!matched) throw IllegalArgumentException("Unknown resource directory")
                } catch (throwable: Throwable) {
                    Log.w("Vocalizer", "Pack probe failed", throwable)
                    // The vauto message includes the exception text, or an empty string when it
                    // has none; other bridges get a fixed message.
                    result.putString(
                        "error",
                        if (bridgeName == "vauto") "BET1 32位工作进程不可用或资源不兼容：${throwable.message.orEmpty()}"
                        else "语音包与引擎不兼容或资源不完整"
                    )
                } finally {
                    bridge.release()
                }
                try {
                    // The reply uses what 3. If the client has disconnected, the RemoteException
                    // is only logged.
                    val msg2 = Message.obtain(null, 3)
                    msg2.data = result
                    replyTo.send(msg2)
                } catch (err: RemoteException) {
                    Log.w("Vocalizer", "Probe client disconnected", err)
                }
            }
        }
    }

}
