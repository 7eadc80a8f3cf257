/*
 * Implements an Android text-to-speech engine service. Each request picks a voice, cleans the
 * text, rewrites it through dictionary rules, splits it into per-language voice segments and then
 * sentence units, and renders each unit through an engine bridge into the framework callback.
 * onSynthesizeText creates a SynthesisState for a new generation, cancels the previous one and
 * calls synthesizeRequest, which runs chooseVoices, normalizeText and speakUnit in that order.
 * speakUnit tries the phrase cache, then direct streaming, then a staged buffer, all under a
 * watchdog with retry and voice rebuild, while the next unit is synthesized ahead. State shared
 * across requests is the active request under requestLock, the warm-voice map, the phrase cache
 * and an idle stopper that is marked busy when a request starts and rearmed when it ends.
 */
package tts.vocalizer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import android.speech.tts.Voice
import android.util.Log
import app.pcm.BufferedPcmSink
import app.pcm.DiagnosticLog
import app.pcm.SessionReleaseTask
import app.pcm.SynthesisSession
import audio.IdleNotification
import app.pcm.ModeFileFilter
import app.pcm.CachingPcmSink
import app.pcm.PcmChunk
import app.pcm.PcmFormat
import app.pcm.ResamplingPcmSink
import app.pcm.SegmentCache
import app.pcm.SynthesisPcmSink
import app.pcm.WatchdogPolicy
import app.pcm.WatchdogReason
import app.pcm.WatchdogState
import common.Slots
import app.tts.service.PendingSegment
import dictionary.SegmentView
import dictionary.SegmentMaskContext
import dictionary.SpanKey
import dictionary.applyGlobalRules
import app.dictionary.applyFinalEdits
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import app.entries.EntryHolder
import lookup.DictionaryResult
import app.voice.findFirstNonSilentOffset
import app.voice.trimTrailingSilence
import prefetch.Prefetcher
import app.voice2.SystemTtsProsody
import app.voice2.TtsSettings
import app.voice2.VoiceSettings
import app.tts.service.ServiceHolder
import app.tts.service.SegmentContext
import synthesis.AttemptResult
import app.tts.service.CancelCheck
import app.tts.service.TextNormalizer
import app.tts.service.CharFilter
import app.tts.service.DefaultsSupplier
import app.tts.service.LanguageLabelFunction
import app.tts.service.NamedThreadFactory
import app.tts.service.PrefetchTask
import app.tts.service.RebuildVoiceTask
import app.tts.service.RoutedSegment
import app.tts.service.ModeTextOperator
import app.tts.service.SegmentResult
import app.tts.service.ServiceSpeakTask
import app.tts.service.SourceChunkFunction
import app.tts.service.SynthesisState
import app.tts.service.SynthesisTask
import tasks.ServiceTask
import app.langid.AnnotatedText
import app.langid.TimedCache
import app.langid.LanguageTags
import app.langid.TextBreaks
import app.langid.ScriptKind
import app.langid.SentenceBreaker
import text.SymbolNames
import app.langid.TextUtils2
import app.langid.TextSegment
import app.langid.TextSegmenter
import app.langid.TextSpan
import lang.util.LanguageUtils
import textutil.annotatedTextOf
import app.langid.VoiceSelector
import scrolling.HdrPackageParser
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository

class TtsService : TextToSpeechService(), synthesis.SynthesisEngine {
    /**
     * Counts phrase-cache replays over the whole life of the service, not per request. The request
     * summary logs it as cacheHits, while state.cacheHit marks only the current request.
     */
    @Volatile
    var cacheHitCount = 0L
    /**
     * The request now being synthesized. onSynthesizeText swaps it under requestLock and clears it
     * only while it still holds its own state, so an older request finishing never clears a newer
     * one. onStop and onDestroy cancel whatever it holds.
     */
    @Volatile
    var activeRequest: SynthesisState? = null
    val requestLock = Any()
    /**
     * Incremented once per request. The value tags every log line and lets scheduleIdleStop ignore
     * the end of a request that a newer generation has already replaced.
     */
    val generationCounter = AtomicLong()
    /**
     * A cached pool adds a thread per concurrent task, so engine synthesis, ahead synthesis, voice
     * rebuilds and bridge releases can run together while the calling thread polls its watchdog.
     * shutdownNow in onDestroy makes later submissions throw.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory(0))
    /**
     * Passed to every TextSegmenter as its detection cache, and pruned after each segmentation in
     * chooseVoices.
     */
    val voiceRouter = TimedCache(DefaultsSupplier(0) as () -> Long)
    /**
     * Keys from bridgeKey for bridge-and-voice pairs that have produced a successful unit. A
     * missing key makes the next unit first use, which in the direct path raises the first-PCM
     * deadline from 3 s to 15 s. Keys are removed before every voice rebuild, so a rebuilt voice
     * is watched as new again.
     */
    val bridgesWarmed = ConcurrentHashMap<String, Boolean>()
    /**
     * Bridge-and-voice keys that prewarmVoice has already prepared. A key is removed again when
     * preparing throws, so only successful prewarms stay recorded.
     */
    val prewarmedVoices: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Holds trimmed PCM for single-unit requests under the cache key built in synthesizeRequest.
     * Entries are read, added and cleared under cache.lock, and its hit, miss, put and eviction
     * counters go into the request summary.
     */
    val phraseCache = SegmentCache()
    /**
     * Resolved lazily. Every use casts it to a Handler, which posts and removes the idle-stop
     * callbacks.
     */
    val mainHandler: Lazy<Any?> = lazy(DefaultsSupplier(1))
    /**
     * Resolved lazily with this service and always used as a SynthesisSession. Its generation, busy
     * flag and pending callback are read and changed only inside synchronized(stopper).
     */
    val idleTimer: Lazy<Any?> = lazy { SynthesisSession(this, IdleNotification(this, true), IdleNotification(this, false)) }

    /**
     * Renders one text unit and returns its result together with the ahead segment that should
     * serve the next unit. The order of preference is replay from phraseCache, then direct
     * streaming when no ahead segment is pending and the bridge supports it, then the staged path.
     * The staged path either uses the given ahead segment or synthesizes afresh with one retry.
     * cacheKey is non-null only for single-unit requests, and successful output is trimmed and
     * stored under it.
     */
    fun speakUnit(
        state: SynthesisState,
        bridge: EngineBridge,
        entry: VoiceEntry,
        params: TtsSettings,
        text: String,
        boost: Float,
        ahead: PendingSegment?,
        format: PcmFormat?,
        firstUse: Boolean,
        cacheKey: String?,
        hasMore: Boolean,
        aheadTarget: SegmentContext?
    ): Pair<SegmentResult, PendingSegment?> {
        // captureKey can be cleared below when the output is resampled. The staged path still
        // caches under the original cacheKey.
        var captureKey = cacheKey
        val cached: PcmChunk?
        if (cacheKey != null) {
            val cache = phraseCache
            // The lookup happens under the cache lock. Hits and misses are counted after the lock
            // is released.
            val found = synchronized(cache.lock) { cache.entries[cacheKey] }
            if (found != null) {
                cache.hits++
            } else {
                cache.misses++
            }
            cached = found
        } else {
            cached = null
        }
        // A cache hit is replayed only when its rate and channel count match the format already
        // fixed for this request. writeCachedAudio returns null otherwise, and synthesis goes on
        // as if nothing had been cached.
        if (cached != null) {
            // With no ahead segment, ahead synthesis of the next unit starts before the cached
            // audio is written, so the next unit overlaps the replay. With one, the given ahead
            // segment is passed back unchanged.
            if (ahead == null) {
                val started = if (aheadTarget != null) prefetchAhead(state, aheadTarget, format) else null
                val result = writeCachedAudio(state, cached, format)
                if (result != null) {
                    cacheHitCount += 1L
                    state.cacheHit = true
                    return Pair(result, started)
                }
            } else {
                val result = writeCachedAudio(state, cached, format)
                if (result != null) {
                    cacheHitCount += 1L
                    state.cacheHit = true
                    return Pair(result, ahead)
                }
            }
        }
        // Retry count for the staged path. The direct path reports 0 or 1 in its own results
        // instead.
        var retries = 0
        // Direct streaming: PCM goes to the callback while the engine is still producing it.
        run direct@{
            // Direct streaming is tried only when no ahead segment exists for this unit. A pending
            // ahead segment is always consumed by the staged path.
            if (ahead == null && bridge.supportsDirectStreaming()) {
                // Once the request has an output format, a voice with a different rate, or a
                // format with more than one channel, leaves the run block for the staged path.
                // Example: format 22050 Hz mono with a voice reporting 0 Hz counts as 22050 and
                // streams, while a 16000 Hz voice falls through.
                if (format != null) {
                    val expectedRate = entry.sampleRate.takeIf { it > 0 } ?: 22050
                    if (format.sampleRate != expectedRate || format.channelCount != 1) {
                        return@direct
                    }
                }
                // Prosody is applied to the bridge before each submission. The staged path does
                // the same before every attempt.
                bridge.setParams(params.rate, params.pitch, params.volume)
                val speed = params.getSpeed()
                // A resampling sink is inserted only when speedFactor exceeds 1 by more than a
                // small tolerance; normal or slower speeds stream unchanged. Capture is then
                // switched off, so streamed entries in the phrase cache only come from unresampled
                // output.
                val speedSink = if (speed > 1.00001f) ResamplingPcmSink(state.sink, speed) else null
                if (speedSink != null) {
                    captureKey = null
                }
                val sink: PcmSink = speedSink ?: state.sink
                val sampleRate = entry.sampleRate.takeIf { it > 0 } ?: 22050
                // The head size is 1.2 times the sample rate; for 22050 Hz that is 26460, which is
                // 600 ms of 16-bit mono. maxOf keeps it at least 1.
                val headBytes = maxOf(1, sampleRate * 1200 / 1000)
                // The capture buffer is reserved only when the unit can be cached, and is limited
                // to 262144 bytes.
                val captureBytes = if (captureKey != null) 262144 else 0
                val stream = BufferedPcmSink(sink, format, headBytes, captureBytes, System::nanoTime)
                // Publishing the stream on state lets cancelRequest, running on another thread,
                // cancel it while this loop waits.
                state.streamSink = stream
                // The first-PCM deadline in nanoseconds from now: 15 s for a pair not yet warmed,
                // 3 s otherwise.
                var deadline = (if (firstUse) 15000L else 3000L) * 1000000L + System.nanoTime()
                // The engine runs on the executor while this thread polls. The future is published
                // so cancelRequest can interrupt it.
                val future = executor.submit(SynthesisTask(text, state, bridge, entry, stream, 1))
                state.synthesisFuture = future
                var sawProgress = false
                var lastProgress = 0L
                lateinit var outcome: Pair<Int, WatchdogReason?>
                // Watchdog loop. Each pass checks cancellation, a sink error, task completion and
                // progress, in that order, then waits on the stream lock for new PCM for at most
                // 100 ms. Every exit sets outcome to a code and an optional stall reason, and -100
                // marks cancellation.
                while (true) {
                    // On cancel, the stream, the engine task and the bridge are all stopped before
                    // leaving, so no further PCM reaches the callback.
                    if (state.canceled.get()) {
                        stream.cancel()
                        future.cancel(true)
                        releaseBridge(bridge)
                        outcome = Pair(-100, null)
                        break
                    }
                    // An error recorded by the sink ends the unit with that code, even while the
                    // engine is still running.
                    if (stream.errorCode != 0) {
                        future.cancel(true)
                        releaseBridge(bridge)
                        outcome = Pair(stream.errorCode, null)
                        break
                    }
                    // Once the task is done, cancellation outranks its code. A non-zero engine
                    // code is stored on the stream unless the stream already failed, and the
                    // stream's own error is reported first. On success the stream and the
                    // resampler are finished and a resampler error is copied to the stream, so
                    // late write failures still surface. A run without audio ends as -204.
                    if (future.isDone) {
                        val code = awaitResult(future)
                        outcome = if (state.canceled.get()) {
                            Pair(-100, null)
                        } else if (code != 0) {
                            if (stream.errorCode == 0) {
                                stream.fail(code)
                            }
                            Pair(stream.errorCode.takeIf { it != 0 } ?: code, null)
                        } else {
                            stream.finish()
                            speedSink?.finish()
                            if (stream.errorCode == 0 && speedSink != null) {
                                speedSink.failureCode().takeIf { it != 0 }?.let { stream.fail(it) }
                            }
                            val error = stream.errorCode
                            if (error != 0) {
                                Pair(error, null)
                            } else if (!stream.hasAudio()) {
                                Pair(-204, null)
                            } else {
                                Pair(0, null)
                            }
                        }
                        break
                    }
                    val pcmBytes = stream.pcmBytes
                    val firstPcm = stream.firstPcmNanos
                    val lastPcm = stream.lastPcmNanos
                    // Each time more PCM has arrived, the deadline moves to 10 s after the latest
                    // PCM, so the first-PCM watchdog turns into a stall watchdog. Example: if PCM
                    // was last seen at time t, the unit fails only if nothing new arrives by t+10
                    // s, however long the unit runs.
                    if (pcmBytes > lastProgress && firstPcm > 0L) {
                        deadline = lastPcm + 10000000000L
                        sawProgress = true
                        lastProgress = pcmBytes
                    }
                    // A passed deadline counts as a first-PCM failure (-301) if no audio ever
                    // came, and as a stall (-302) otherwise.
                    val reason = if (System.nanoTime() < deadline) {
                        null
                    } else if (sawProgress) {
                        WatchdogReason.NO_PROGRESS
                    } else {
                        WatchdogReason.FIRST_PCM
                    }
                    if (reason == null) {
                        val seen = stream.pcmBytes
                        val remaining = deadline - System.nanoTime()
                        // The wait is the remaining time rounded up to whole milliseconds and
                        // capped at 100. Example: 2.5 ms left gives (2500000+999999)/1000000 = 3
                        // ms, 800 ms left gives 100 ms, and a passed deadline gives 0, so the loop
                        // checks again at once.
                        val waitMs = minOf(100L, if (remaining <= 0L) 0L else maxOf(1L, (remaining + 999999L) / 1000000L))
                        synchronized(stream.monitor) {
                            // Comparing the byte count again under the lock skips the wait when
                            // PCM arrived after the snapshot, and a notify on stream.monitor ends the
                            // wait early.
                            if (stream.pcmBytes == seen && !stream.isFinished() && waitMs > 0L) {
                                try {
                                    (stream.monitor as java.lang.Object).wait(waitMs)
                                } catch (e: InterruptedException) {
                                    // The interrupt flag is restored and the loop goes on.
                                    // Cancellation is detected through the canceled flag, not
                                    // through interruption.
                                    Thread.currentThread().interrupt()
                                }
                            }
                        }
                        continue
                    }
                    // A stalled unit stops the stream, interrupts the engine task and releases the
                    // bridge before the code is reported.
                    stream.cancel()
                    future.cancel(true)
                    releaseBridge(bridge)
                    outcome = Pair(if (reason == WatchdogReason.FIRST_PCM) -301 else -302, reason)
                    break
                }
                val code = outcome.first
                val stallReason = outcome.second
                // Unpublishing the future and the stream keeps a later cancelRequest from touching
                // objects that belong to a finished unit.
                state.synthesisFuture = null
                state.streamSink = null
                var result: SegmentResult
                if (code != -100 && !state.canceled.get()) {
                    if (code != 0) {
                        // A failure is retryable only if no audio has reached the callback yet and
                        // neither the result nor the stream carries -320.
                        val retryable = !(stream.started || code == -320 || stream.errorCode == -320)
                        result = SegmentResult(code, format, 0, stream.peakBufferedBytes, 0L, stallReason, retryable)
                    } else {
                        val outputFormat = stream.pendingFormat
                        // Even with code 0, the unit succeeds only with a known output format and
                        // some audio; otherwise it counts as -204.
                        if (outputFormat != null && stream.hasAudio()) {
                            state.streamedCount++
                            val key = captureKey
                            if (key != null && !state.canceled.get()) {
                                // The capture is copied under the stream lock and trimmed to its
                                // audible range before it is cached. A capture with no audible
                                // part is not cached.
                                val bytes = synchronized(stream.monitor) { stream.captured?.toByteArray() }
                                if (bytes != null) {
                                    val trimmed = trimPcm(bytes, outputFormat)
                                    if (trimmed != null) {
                                        phraseCache.put(key, PcmChunk(outputFormat.sampleRate, trimmed, outputFormat.channelCount))
                                    }
                                }
                            }
                            result = SegmentResult(0, outputFormat, 0, stream.peakBufferedBytes, 0L)
                        } else {
                            result = SegmentResult(-204, format, 0, stream.peakBufferedBytes, 0L)
                        }
                    }
                } else {
                    result = SegmentResult(-100, format, 0, 0, 0L)
                }
                // Failure handling for the direct path. -320 switches to the staged path with the
                // same voice and no rebuild. Other retryable failures clear the warm mark, rebuild
                // the voice and run the staged path as first use. If the rebuild fails, the unit
                // ends as -303 with one retry counted.
                if (result.code != 0) {
                    if (result.code == -320) {
                        result = synthesizeStaged(this, state, bridge, entry, params, text, params.getSpeed(), format, firstUse, cacheKey, hasMore)
                    } else if (result.retryable) {
                        bridgesWarmed.remove(bridgeKey(bridge, entry))
                        if (!rebuildVoice(state, bridge, entry)) {
                            result = SegmentResult(-303, format, 1, 0, 0L, result.stallReason)
                        } else {
                            val retried = synthesizeStaged(this, state, bridge, entry, params, text, params.getSpeed(), format, true, cacheKey, hasMore)
                            // The staged result's own retry count is replaced by 1, which counts
                            // the single direct-to-staged retry.
                            result = SegmentResult(
                                retried.code,
                                retried.format,
                                1,
                                retried.stagedMax,
                                retried.spilledBytes,
                                retried.stallReason,
                                retried.retryable
                            )
                        }
                    }
                }
                // The direct path never starts ahead synthesis, so it returns no ahead segment,
                // and the next unit is again eligible for direct streaming.
                return Pair(result, null)
            }
        }
        // Staged path: the whole unit is synthesized into a buffer before playback.
        var buffer: CachingPcmSink?
        var stagedMax: Int
        var spilled: Long
        var code: Int
        var stallReason: WatchdogReason?
        if (ahead != null) {
            val aheadBuffer = ahead.buffer
            buffer = aheadBuffer
            state.stager = aheadBuffer
            state.aheadStager = null
            state.aheadFuture = null
            // The watchdog created in prefetchAhead is reused here rather than replaced, together
            // with the ahead task's own future.
            val outcome = awaitStaged(state, bridge, aheadBuffer, ahead.future, ahead.watchdog)
            val stats = aheadBuffer.cache
            stagedMax = stats.maxStagedBytes
            spilled = stats.spilledBytes
            code = outcome.first
            stallReason = outcome.second
            // A failed ahead run that was not canceled is released, the voice is rebuilt, and the
            // unit is synthesized again with one attempt as first use. The failed ahead run adds
            // one to the retry count.
            if (code != 0 && code != -100 && !state.canceled.get()) {
                aheadBuffer.release()
                state.stager = null
                bridgesWarmed.remove(bridgeKey(bridge, entry))
                if (!rebuildVoice(state, bridge, entry)) {
                    return Pair(SegmentResult(-303, format, 1, stagedMax, spilled, stallReason), null)
                }
                val attempt = synthesizeWithRetry(state, bridge, entry, params, text, boost, format, true, 1)
                retries = attempt.retries + 1
                stagedMax = maxOf(stagedMax, attempt.stagedMax)
                spilled += attempt.spilledBytes
                stallReason = attempt.stallReason
                code = attempt.code
                buffer = attempt.buffer
            }
        } else {
            // Without an ahead segment, the unit gets up to two staged attempts, with a voice
            // rebuild between them.
            val attempt = synthesizeWithRetry(state, bridge, entry, params, text, boost, format, firstUse, 2)
            retries = attempt.retries
            stagedMax = attempt.stagedMax
            spilled = attempt.spilledBytes
            stallReason = attempt.stallReason
            code = attempt.code
            buffer = attempt.buffer
        }
        // A canceled request releases the finished buffer instead of playing it. Otherwise ahead
        // synthesis of the next unit starts before playback, so it runs while this buffer plays,
        // using the buffer's format when known.
        if (code == 0 && buffer != null) {
            if (state.canceled.get()) {
                buffer.release()
                state.stager = null
                return Pair(SegmentResult(-100, format, retries, stagedMax, spilled), null)
            }
            val started = if (aheadTarget != null) {
                prefetchAhead(state, aheadTarget, buffer.format() ?: format)
            } else {
                null
            }
            // The bytes for the cache are taken before playback, and only when a cache key exists.
            val bytes = if (cacheKey != null) buffer.snapshotBytes() else null
            // A non-zero return from playTo becomes the unit's result code, and nothing is cached
            // in that case.
            val played = CachingPcmSink.playTo(buffer, state.sink, hasMore)
            state.stager = null
            val result: SegmentResult
            if (played == 0) {
                state.stagedCount++
                if (bytes != null) {
                    val bufferFormat = buffer.format()
                    if (bufferFormat != null) {
                        val trimmed = trimPcm(bytes, bufferFormat)
                        if (trimmed != null) {
                            phraseCache.put(cacheKey!!, PcmChunk(bufferFormat.sampleRate, trimmed, bufferFormat.channelCount))
                        }
                    }
                }
                result = SegmentResult(0, buffer.format(), retries, stagedMax, spilled)
            } else {
                result = SegmentResult(played, format, retries, stagedMax, spilled)
            }
            return Pair(result, started)
        }
        // Staged failures return no ahead segment, because prefetchAhead is only reached on
        // success.
        return Pair(SegmentResult(code, format, retries, stagedMax, spilled, stallReason), null)
    }

    /**
     * Polls a staged synthesis task until it finishes, fails, stalls or the request is canceled,
     * and returns a code with an optional stall reason. It works like the direct-path watchdog but
     * keeps its deadline, progress mark and stall window in the WatchdogState passed in. That way
     * an ahead task's watchdog carries over when the task is awaited later. Codes: 0 success, -204
     * no audio, -301 no first PCM, -302 stall, -100 canceled, or the buffer's or engine's error.
     */
    fun awaitStaged(
        state: SynthesisState,
        bridge: EngineBridge,
        buffer: CachingPcmSink,
        future: Future<*>,
        watchdog: WatchdogState
    ): Pair<Int, WatchdogReason?> {
        while (!state.canceled.get()) {
            if (buffer.failureCode() != 0) {
                future.cancel(true)
                releaseBridge(bridge)
                return Pair(buffer.failureCode(), null)
            }
            if (future.isDone) {
                val code = awaitResult(future)
                if (state.canceled.get()) {
                    return Pair(-100, null)
                }
                if (code != 0) {
                    if (buffer.failureCode() == 0) {
                        buffer.fail(code)
                    }
                    return Pair(buffer.failureCode().takeIf { it != 0 } ?: code, null)
                }
                // finish is called only when the task did not already finish the buffer.
                if (!buffer.isFinished()) {
                    buffer.finish()
                }
                val error = buffer.failureCode()
                return if (error != 0) {
                    Pair(error, null)
                } else if (!buffer.hasAudio) {
                    Pair(-204, null)
                } else {
                    Pair(0, null)
                }
            }
            val pcmBytes = buffer.pcmBytes
            val firstPcm = buffer.firstPcmNanos
            val lastPcm = buffer.lastPcmNanos
            if (pcmBytes > watchdog.lastProgress && firstPcm > 0L) {
                watchdog.lastProgress = pcmBytes
                watchdog.sawProgress = true
                // The stall window comes from the watchdog policy, not from the fixed 10 s used by
                // direct streaming.
                watchdog.deadline = lastPcm + watchdog.stallWindowNanos
            }
            val reason = if (System.nanoTime() < watchdog.deadline) {
                null
            } else if (watchdog.sawProgress) {
                WatchdogReason.NO_PROGRESS
            } else {
                WatchdogReason.FIRST_PCM
            }
            if (reason != null) {
                buffer.cancel()
                future.cancel(true)
                releaseBridge(bridge)
                return Pair(if (reason == WatchdogReason.FIRST_PCM) -301 else -302, reason)
            }
            val seen = buffer.pcmBytes
            val remaining = watchdog.deadline - System.nanoTime()
            val waitMs = minOf(100L, if (remaining <= 0L) 0L else maxOf(1L, (remaining + 999999L) / 1000000L))
            // The wait uses the buffer's own monitor, while the direct path waits on stream.monitor.
            synchronized(buffer) {
                if (buffer.pcmBytes == seen && !buffer.isFinished() && waitMs > 0L) {
                    try {
                        (buffer as java.lang.Object).wait(waitMs)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        // Reached only when the request is canceled: the buffer, the task and the bridge are
        // stopped and -100 is returned.
        buffer.cancel()
        future.cancel(true)
        releaseBridge(bridge)
        return Pair(-100, null)
    }

    /**
     * Stops everything a request may have running. compareAndSet makes the body run once per
     * state, even when onStop, onDestroy and a newer request cancel it at the same time. Every
     * buffer, sink, future and the prefetcher is cancelled before the bridge is handed to the
     * executor for release.
     */
    fun cancelRequest(state: SynthesisState) {
        if (state.canceled.compareAndSet(false, true)) {
            state.stager?.cancel()
            state.aheadStager?.cancel()
            state.streamSink?.cancel()
            state.sink.cancel()
            state.synthesisFuture?.cancel(true)
            state.aheadFuture?.cancel(true)
            state.prefetcher?.close()
            state.bridge?.let(::releaseBridge)
        }
    }

    /**
     * Runs TextNormalizer over the parts of a chunk outside protected spans and rebuilds text and
     * spans through TextBreaks.appendText. Each normalized piece gets its start offset within the
     * chunk. Example: one span [4,9) in a 12-character chunk gives normalized [0,4), copied [4,9),
     * normalized [9,12). With no spans, the whole chunk is normalized at offset 0. The cursor only
     * moves forward, so spans are expected in ascending order.
     */
    fun normalizeProtected(
        chunk: AnnotatedText,
        index: Int,
        language: String,
        settings: VoiceSettings,
        dictResult: DictionaryResult,
        state: SynthesisState
    ): AnnotatedText {
        val mode = state.spanMode
        val patterns = app().languageIndex()
        val normalizer = TextNormalizer(this, index, language, settings, dictResult, state)
        val spans = TextBreaks.emojiSpans(chunk, mode, patterns)
        var cursor = 0
        if (spans.isEmpty()) {
            return normalizer(chunk, 0) as AnnotatedText
        }
        val source = chunk.text
        val builder = StringBuilder(source.length)
        val outSpans = ArrayList<TextSpan>()
        for (span in spans) {
            val start = span.start
            if (cursor < start) {
                TextBreaks.appendText(builder, outSpans, normalizer(chunk.slice(cursor, start), cursor) as AnnotatedText)
            }
            val spanStart = span.start
            cursor = span.end
            // Protected spans are copied through unchanged.
            TextBreaks.appendText(builder, outSpans, chunk.slice(spanStart, cursor))
        }
        if (cursor < source.length) {
            TextBreaks.appendText(builder, outSpans, normalizer(chunk.slice(cursor, source.length), cursor) as AnnotatedText)
        }
        return AnnotatedText(builder.toString(), outSpans)
    }

    /**
     * Produces the final text for one routed segment, or null when nothing is left to speak or the
     * request is canceled. Dictionary masking is reused from dictResult.spanCache when
     * synthesizeRequest pre-masked this segment; otherwise the segment is masked and restored
     * here. Then come script-specific punctuation mapping and FinalTextTransform. Symbol-only text
     * is finally spelled out or replaced by one punctuation mark.
     */
    fun normalizeText(
        segment: RoutedSegment,
        settings: VoiceSettings,
        dictResult: DictionaryResult,
        rules: EntryHolder,
        state: SynthesisState
    ): AnnotatedText? {
        val language = segment.voice.lang3
        val chinese = language == "zho"
        val voice = segment.voice
        val voiceId = voice.id
        val normalizer = SegmentMaskContext(SourceChunkFunction(this, settings, dictResult, state), 0, SegmentView(segment.text, segment.offset, language, voiceId))
        val source = segment.text
        val length = source.text.length
        val offset = segment.offset
        // The key covers the segment's absolute range in the request text plus language and voice.
        // Example: offset 12 and length 5 give the range 12 to 17, matching the keys
        // synthesizeRequest stores.
        val key = SpanKey(offset, length + offset, language, voiceId)
        val cachedText = dictResult.spanCache[key] as AnnotatedText?
        var text: AnnotatedText = cachedText
            ?: applyFinalEdits(dictResult.mask(source, offset, language, voiceId, rules, false, normalizer), emptySet())
        val voiceLanguage = voice.lang3
        run {
            // Only Arabic-script and Korean voices get punctuation mapping; every other language
            // leaves the run block unchanged.
            val pattern: Regex = if (ScriptKind.ARABIC.accepts(voiceLanguage)) {
                TextUtils2.arabicPattern
            } else if (voiceLanguage == "kor") {
                TextUtils2.hangulPattern
            } else {
                return@run
            }
            text = text.transformText(ModeTextOperator(1, voiceLanguage, pattern))
        }
        var result = text.transformText(app.langid.TextNormalizer(0))
        val canceled = state.canceled
        // The checks come after the transforms, so a cancel during them ends the segment with
        // null.
        if (!canceled.get() && result.text.length != 0) {
            val symbolKey = segment.symbolKey
            val plain = result.text
            // Spelling applies only to segments routed as symbol segments, which carry a
            // symbolKey, and whose whole text is symbols.
            if (symbolKey != null && TextUtils2.isPunctuationOnly(plain)) {
                // Spell out symbols by name; give up if any symbol has no name in this language.
                val builder = StringBuilder(plain.length * 2)
                val spoken: AnnotatedText? = run spell@{
                    var index = 0
                    var replaced = false
                    while (index < plain.length) {
                        val codePoint = plain.codePointAt(index)
                        val next = Character.charCount(codePoint) + index
                        // Code points outside the symbol categories and symbols inside a protected
                        // span are copied as they are. Stepping by charCount keeps surrogate pairs
                        // whole.
                        if (TextSegmenter.symbolCategory(codePoint) == null || result.spanEndAt(index) >= 0) {
                            builder.appendCodePoint(codePoint)
                            index = next
                            continue
                        }
                        // The voice language up to the first hyphen, lower-cased, selects the name
                        // table; a plain three-letter code is used as it is.
                        val languageKey = voiceLanguage.substringBefore('-').lowercase(Locale.ROOT)
                        val names = SymbolNames.byLanguage[languageKey]
                        // One symbol without a name abandons spelling for the whole segment, so a
                        // segment is never half spelled. Example: two symbols where only the first
                        // has a name give null, and the text falls through to the replacement
                        // below.
                        val name = names?.get(codePoint) ?: return@spell null
                        // A separating space is added only when the builder does not already end
                        // in whitespace; each name is followed by a space.
                        if (builder.length > 0 && !builder.last().isWhitespace()) {
                            builder.append(' ')
                        }
                        builder.append(name)
                        builder.append(' ')
                        replaced = true
                        index = next
                    }
                    if (replaced) {
                        // The spelled text is returned wrapped in one span that covers all of it.
                        // Text with no replacement returns null.
                        AnnotatedText(builder.toString(), listOf(TextSpan(0, builder.length)))
                    } else {
                        null
                    }
                }
                if (spoken != null) {
                    return spoken
                }
            }
            // Symbol-only text that was not spelled out becomes one punctuation mark: a full-width
            // one for Chinese voices and a period for all others.
            if (TextUtils2.isPunctuationOnly(plain)) {
                result = annotatedTextOf(if (chinese) "\uff0c" else ".")
            }
            if (!canceled.get() && result.text.length != 0) {
                return result
            }
        }
        return null
    }

    /**
     * Falls back to a directory under java.io.tmpdir when the cache directory cannot be obtained.
     * The directory is not created here.
     */
    fun stagingDir(): File = runCatching { File(cacheDir, "tts-staging") }.getOrElse {
        File(System.getProperty("java.io.tmpdir"), "vocalizer-tts-staging")
    }

    /**
     * Prepares a voice on its bridge once per bridge-and-id key. The key is claimed before prepare
     * runs, so concurrent calls do not prepare twice. Any throwable gives the key back so a later
     * call can try again, and the failure is only logged.
     */
    fun prewarmVoice(entry: VoiceEntry) {
        val key = entry.bridge + "/" + entry.id
        val warmed = prewarmedVoices
        if (warmed.add(key)) {
            try {
                app().bridge(entry.bridge).prepare(entry)
                Log.i("Vocalizer", "Voice prewarmed " + entry.id)
            } catch (throwable: Throwable) {
                warmed.remove(key)
                Log.i("Vocalizer", "Voice prewarm skipped " + entry.id, throwable)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.init(this)
        // Removes leftover files from the staging directory. A missing directory yields null and
        // counts as empty, and each failed delete is ignored.
        val files = stagingDir().listFiles(ModeFileFilter(0)) ?: arrayOf()
        for (file in files) {
            runCatching { Files.deleteIfExists(file.toPath()) }
        }
        // The notification channel is low importance, with sound and vibration switched off.
        getSystemService(NotificationManager::class.java)?.let { notificationManager ->
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    ACTIVE_SYNTHESIS_CHANNEL,
                    "语音合成",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "仅在 Vocalizer TTS 正在合成语音时显示"
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
        executor.execute(ServiceTask(12, this))
        // Logs the fixed tuning values with the creation event. Some of them match constants used
        // in this service, such as 262144 for the capture limit and 8192 for cached writes.
        DiagnosticLog.logEvent(
            "framework.service_created",
            "tuning=headMs=600,block=8192,staging=65536,fbStaging=4194304,cache=2097152,entry=262144,fallback=64/64,tailMs=40,legacyBufMs=40,legacyMargin=5/4"
        )
    }

    /**
     * Cancels the active request, removes any pending idle stop and runs the idle hook, empties
     * the phrase cache, then shuts the executor down. shutdownNow interrupts running tasks, and
     * later submissions are refused.
     */
    override fun onDestroy() {
        activeRequest?.let(::cancelRequest)
        val stopper = idleTimer.value as SynthesisSession
        synchronized(stopper) {
            val pending = stopper.pendingRequest
            if (pending != null) {
                (pending.service.mainHandler.value as Handler).removeCallbacks(pending.callbacks)
            }
            stopper.pendingRequest = null
            stopper.cancelled = false
            stopper.stopHandler.dispatch()
        }
        val cache = phraseCache
        synchronized(cache.lock) {
            cache.entries.clear()
            cache.totalSize = 0
        }
        executor.shutdownNow()
        DiagnosticLog.logEvent("framework.service_destroyed")
        super.onDestroy()
    }

    /**
     * Returns the id of the voice that the per-language settings resolve the locale to, or null
     * when no registered voice matches.
     */
    override fun onGetDefaultVoiceNameFor(lang: String?, country: String?, variant: String?): String? {
        val entry = VoiceSelector.selectVoice(snapshot(), lang, country, variant) ?: return null
        return resolveVoice(entry, VoiceSettings(this)).id
    }

    override fun onGetLanguage(): Array<String> {
        // With no default voice, it reports English and the United States as three-letter codes
        // with an empty variant.
        val entry = VoiceSelector.selectDefaultVoice(snapshot()) ?: return arrayOf("eng", "USA", "")
        return arrayOf(entry.lang3, entry.country3, "")
    }

    /**
     * Voices are collected by id in insertion order, so a repeated id keeps its first entry.
     * entry.priority is passed as the Voice quality, with normal latency and no network
     * requirement.
     */
    override fun onGetVoices(): List<Voice> {
        val voices = LinkedHashMap<String, Voice>()
        for (entry in snapshot().voices) {
            voices.putIfAbsent(
                entry.id,
                Voice(entry.id, Locale(entry.lang3, entry.country3), entry.priority, Voice.LATENCY_NORMAL, false, emptySet())
            )
        }
        return ArrayList(voices.values)
    }

    /**
     * Returns TextToSpeech.LANG_COUNTRY_AVAILABLE when the registry has the language together with
     * the given country, LANG_AVAILABLE when it has only the language or no country was given, and
     * LANG_NOT_SUPPORTED when the tag cannot be split or the language is unknown. The variant is
     * not used.
     */
    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?): Int {
        val registry = snapshot()
        val parts = LanguageTags.splitLocaleTag(lang)
        var available = TextToSpeech.LANG_NOT_SUPPORTED
        if (parts != null) {
            val byLanguage = registry.byLanguage
            if (!byLanguage.isEmpty() && byLanguage.containsKey(parts[0])) {
                available = if (country != null) {
                    if (registry.byLanguageCountry.containsKey(parts[0] + "-" + LanguageTags.normalizeCountry(country))) {
                        TextToSpeech.LANG_COUNTRY_AVAILABLE
                    } else {
                        TextToSpeech.LANG_AVAILABLE
                    }
                } else {
                    TextToSpeech.LANG_AVAILABLE
                }
            }
        }
        return available
    }

    /**
     * Returns 0 for a registered voice id, matched exactly or in lower case, and -1 otherwise,
     * including for null.
     */
    override fun onIsValidVoiceName(voiceName: String?): Int {
        if (voiceName != null) {
            val registry = snapshot()
            if (!registry.byId.containsKey(voiceName)) {
                if (!registry.byLowerId.containsKey(voiceName.lowercase(Locale.ROOT))) {
                    return -1
                }
            }
            return 0
        }
        return -1
    }

    /**
     * Answers as onIsLanguageAvailable does. For a supported language it also starts loading the
     * chosen, settings-resolved voice in the background, so the call does not wait for it.
     */
    override fun onLoadLanguage(lang: String?, country: String?, variant: String?): Int {
        val available = onIsLanguageAvailable(lang, country, variant)
        if (available != -2) {
            VoiceSelector.selectVoice(snapshot(), lang, country, variant)?.let { entry ->
                executor.execute(ServiceSpeakTask(this, resolveVoice(entry, VoiceSettings(this)), 0))
            }
        }
        return available
    }

    /**
     * A valid name starts a background load of that voice. The lookup for the load matches the id
     * exactly, while validation also accepts a lower-case match.
     */
    override fun onLoadVoice(voiceName: String?): Int {
        val result = onIsValidVoiceName(voiceName)
        val application = VocalizerApp.instance
        if (result == 0 && voiceName != null && application != null) {
            application.repo().get().byId[voiceName]?.let { entry ->
                executor.execute(ServiceSpeakTask(this, entry, 1))
            }
        }
        return result
    }

    /**
     * Returns START_STICKY (1), which asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = 1

    /**
     * Cancels the active request. The synthesis thread notices through the canceled flag and
     * unwinds.
     */
    override fun onStop() {
        activeRequest?.let(::cancelRequest)
    }

    /**
     * Entry point for each framework request. The new state replaces the active one under
     * requestLock, and the replaced request is cancelled outside the lock. Any throwable fails the
     * callback with -3 unless the request was canceled. The finally block releases remaining
     * buffers, stops ahead work and schedules an idle stop for this generation.
     */
    override fun onSynthesizeText(
        request: SynthesisRequest,
        callback: SynthesisCallback
    ) {
        val receivedAt = System.nanoTime()
        val generation = generationCounter.incrementAndGet()
        // Each request gets its own sink around its own callback, so writes from a canceled
        // earlier request go to that request's callback only.
        val state = SynthesisState(generation, SynthesisPcmSink(callback))
        synchronized(requestLock) {
            val previous = activeRequest
            activeRequest = state
            previous
        }?.let(::cancelRequest)
        // The idle stopper is marked busy before any work starts, which removes an idle stop that
        // the previous request scheduled.
        beginGeneration(generation)
        try {
            DiagnosticLog.logEvent(
                "framework.request_started",
                "generation=$generation caller=${request.callerUid}"
            )
            synthesizeRequest(request, state, receivedAt, null)
        } catch (throwable: Throwable) {
            Log.e("Vocalizer", "Synthesis request failed generation=${state.generation}", throwable)
            DiagnosticLog.logEvent("framework.request_failed", "generation=${state.generation}", throwable)
            if (!state.canceled.get()) state.sink.fail(-3)
        } finally {
            // Only buffers still held by state are released; speakUnit clears state.stager after a
            // successful playback.
            state.stager?.release()
            state.aheadStager?.release()
            state.aheadFuture?.cancel(true)
            state.prefetcher?.close()
            synchronized(requestLock) {
                // Cleared only if no newer request has taken the slot.
                if (activeRequest === state) activeRequest = null
            }
            scheduleIdleStop(state.generation)
        }
    }

    /**
     * Marks the idle stopper busy for this generation, removes any pending idle callback from the
     * handler and runs its busy hook (cacheSink). Holding the stopper's lock keeps this from interleaving with
     * scheduleIdleStop.
     */
    fun beginGeneration(generation: Long) {
        val stopper = idleTimer.value as SynthesisSession
        synchronized(stopper) {
            stopper.generation = generation
            stopper.cancelled = true
            val pending = stopper.pendingRequest
            if (pending != null) {
                (pending.service.mainHandler.value as Handler).removeCallbacks(pending.callbacks)
            }
            stopper.pendingRequest = null
            stopper.cacheSink.dispatch()
        }
    }

    /**
     * Runs RebuildVoiceTask on the executor and waits up to 15 s. Returns true only when the task
     * reports success and the request is still live. A timeout interrupts the task and releases
     * the bridge, an interrupt restores the flag, and an exception inside the task counts as
     * failure. A canceled request never starts a rebuild.
     */
    fun rebuildVoice(state: SynthesisState, bridge: EngineBridge, entry: VoiceEntry): Boolean {
        val canceled = state.canceled
        if (!canceled.get()) {
            val future = executor.submit(RebuildVoiceTask(bridge, entry))
            try {
                if (future.get(15000L, TimeUnit.MILLISECONDS) && !canceled.get()) {
                    return true
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                future.cancel(true)
            } catch (e: ExecutionException) {
            } catch (e: TimeoutException) {
                future.cancel(true)
                releaseBridge(bridge)
            }
        }
        return false
    }

    /**
     * Splits the request text into segments, each routed to a voice. An exact-voice request gives
     * one segment with that voice. With language routing off, the preferred-language voice, or
     * else the resolved requested voice, takes the whole chunk. Otherwise single letters and
     * symbol-only text stay whole, and everything else goes through TextSegmenter, whose segments
     * are mapped to voices and merged by appendSegment. The parameter named generation is the
     * request's SynthesisState.
     */
    fun chooseVoices(
        chunk: AnnotatedText,
        requestedVoice: VoiceEntry,
        settings: VoiceSettings,
        exactVoice: Boolean,
        forceLanguageVoices: Boolean,
        generation: SynthesisState
    ): List<RoutedSegment> {
        if (exactVoice) {
            return listOf(RoutedSegment(chunk, requestedVoice, false))
        }
        if (!forceLanguageVoices) {
            val autoPreferred = VoiceSelector.selectVoice(snapshot(), settings.getPreferredLanguage(), null, null)
            val preferredVoice = if (autoPreferred != null) resolveVoice(autoPreferred, settings) else resolveVoice(requestedVoice, settings)
            return listOf(RoutedSegment(chunk, preferredVoice, false))
        }
        // fallback is updated step by step, so the catch block uses the best voice found before
        // any failure.
        var fallback: VoiceEntry = requestedVoice
        try {
            fallback = requestedVoice
            val voiceSnapshot = snapshot()
            val preferredLanguage = settings.getPreferredLanguage()
            val fallbackEntry = VoiceSelector.selectVoice(voiceSnapshot, preferredLanguage, null, null)
            fallback = if (fallbackEntry != null) resolveVoice(fallbackEntry, settings) else requestedVoice
            val detector = app().buildDetector()
            // When detection is available, a voice assigned to or matching the preferred language
            // replaces the fallback.
            if (detector.isAvailable()) {
                val preferred = findVoiceForLanguage(voiceSnapshot, settings, preferredLanguage)
                if (preferred != null) fallback = preferred
            }
            // The registered language keys filtered through the settings become the languages the
            // segmenter may assign.
            val enabledLanguages = settings.getDetectionLanguages(voiceSnapshot.byLanguage.keys)
            var baseVoice = fallback
            if (DiagnosticLog.diagnosticsEnabled) {
                val voiceList = voiceSnapshot.voices.joinToString("/") { entry -> entry.id }
                var configuredNumberLanguage = settings.getNumberLanguage()
                if (configuredNumberLanguage.length == 0) {
                    configuredNumberLanguage = "unset"
                }
                DiagnosticLog.logEvent(
                    "framework.language_settings",
                    "generation=${generation.generation} " +
                        "registered=${voiceSnapshot.byLanguage.keys.sorted()} " +
                        "voices=$voiceList " +
                        "enabled=${enabledLanguages.sorted()} " +
                        "preferred=$preferredLanguage " +
                        "preferredVoice=${fallbackEntry?.id ?: "none"} " +
                        "numberLanguage=$configuredNumberLanguage " +
                        "detectorModels=${detector.rulesByLanguage.keys.sorted()} " +
                        "statistical=${detector.primaryModel != null} " +
                        "modelFailure=none"
                )
            }
            // A single letter is spoken whole by the base voice while the preference is on, which
            // is the default.
            if (settings.voicePrefs.getBoolean("pronunciation/single_letter_preferred", true) && TextUtils2.isSingleLatinLetter(chunk.text)) {
                return listOf(RoutedSegment(chunk, baseVoice, false))
            }
            // Symbol-only text with no code point accepted by CharFilter(0) is spoken whole.
            // Unless english_symbol_preferred is set, it goes to an English voice, or to the
            // requested voice when no English voice exists.
            if (TextUtils2.isPunctuationOnly(chunk.text) && chunk.text.codePoints().noneMatch(CharFilter(0))) {
                if (!settings.voicePrefs.getBoolean("pronunciation/english_symbol_preferred", false)) {
                    val symbolEntry = VoiceSelector.selectVoice(voiceSnapshot, "eng", null, null)
                    val symbolVoice = if (symbolEntry != null) resolveVoice(symbolEntry, settings) else null
                    baseVoice = symbolVoice ?: requestedVoice
                }
                return listOf(RoutedSegment(chunk, baseVoice, false))
            }
            // Number language: an empty setting means the preferred language when it has a voice,
            // otherwise none. @context means none, leaving numbers to their context. Any other
            // value is used as it is.
            val configuredNumber = settings.getNumberLanguage()
            val numberLanguage: String? = if (configuredNumber.length == 0) {
                if (fallbackEntry != null) preferredLanguage else null
            } else if (configuredNumber == "@context") {
                null
            } else {
                configuredNumber
            }
            val numberEntry = if (numberLanguage != null) VoiceSelector.selectVoice(voiceSnapshot, numberLanguage, null, null) else null
            val numberVoice = if (numberEntry != null) resolveVoice(numberEntry, settings) else null
            // The default language is the preferred one when it has a voice, otherwise the
            // requested voice's language.
            val defaultLanguage = if (fallbackEntry == null) requestedVoice.lang3 else preferredLanguage
            val segments = TextSegmenter(
                detector,
                enabledLanguages,
                defaultLanguage,
                voiceRouter
            ).segment(chunk, defaultLanguage, numberLanguage, CancelCheck(generation))
            voiceRouter.evictExpired()
            if (DiagnosticLog.diagnosticsEnabled) {
                DiagnosticLog.logEvent(
                    "framework.language_layout",
                    "generation=${generation.generation} numberLanguage=${numberLanguage ?: "unset"} " +
                        "segments=${describeSegments(segments)}"
                )
            }
            // Holds the voice of the last non-number segment, so unlabelled text continues in it.
            val actualSelections = ArrayList<RoutedSegment>(segments.size)
            var previousLanguageVoice = baseVoice
            for (segment in segments) {
                // A cancel during routing returns an empty list. synthesizeRequest checks
                // cancellation before it treats an empty list as a failure.
                if (generation.canceled.get()) return emptyList()
                // degraded starts from pauseAfter and becomes the fallback flag of the routed
                // segment.
                var degraded = segment.pauseAfter
                val language: VoiceEntry
                if (segment.emphasis) {
                    // Numbers use their detected language, then the configured number voice.
                    val label = segment.label
                    // A number label without a voice falls back to the base voice, not to the
                    // number voice.
                    language = if (label != null) {
                        val entry = VoiceSelector.selectVoice(voiceSnapshot, label, null, null)
                        if (entry != null) resolveVoice(entry, settings) else baseVoice
                    } else {
                        numberVoice ?: baseVoice
                    }
                } else if (segment.isFinal && segment.note != null) {
                    // Symbol segments, which are isFinal and carry a note, take the language
                    // TextSegmenter gives the symbol if that language is enabled and has a voice,
                    // and the base voice otherwise. They are always marked degraded.
                    val symbolLanguage = LanguageUtils.languageForScript(segment.note, segment.text)
                    language = if (symbolLanguage != null) {
                        val enabledLanguage = if (enabledLanguages.contains(symbolLanguage)) symbolLanguage else null
                        if (enabledLanguage != null) {
                            val entry = VoiceSelector.selectVoice(voiceSnapshot, enabledLanguage, null, null)
                            if (entry != null) resolveVoice(entry, settings) else baseVoice
                        } else {
                            baseVoice
                        }
                    } else {
                        baseVoice
                    }
                    degraded = true
                } else if (detector.isAvailable() && !segment.isFinal) {
                    // Detected text keeps the base voice when it has no space before it, is not
                    // tagged request_context and is labelled with the default language. Otherwise
                    // it looks for a voice for its label. Finding none gives the base voice, and
                    // the segment is marked degraded and logged with reason voice_unavailable.
                    val candidate: VoiceEntry? = if (!segment.spaceBefore &&
                        segment.tag != "request_context" &&
                        segment.label == defaultLanguage
                    ) {
                        baseVoice
                    } else {
                        segment.label?.let { label -> findVoiceForLanguage(voiceSnapshot, settings, label) }
                    }
                    language = candidate ?: baseVoice
                    degraded = degraded || candidate == null
                    if (degraded && DiagnosticLog.diagnosticsEnabled) {
                        // A degraded segment that did find a voice reports the segmenter's tag as
                        // the reason, or preferred_language when there is no tag.
                        val reason = if (candidate == null) "voice_unavailable" else segment.tag ?: "preferred_language"
                        DiagnosticLog.logEvent(
                            "framework.language_fallback",
                            "generation=${generation.generation} " +
                                "language=${segment.label ?: "unknown"} " +
                                "voice=${language.id} " +
                                "reason=$reason"
                        )
                    }
                } else if (segment.pauseAfter && segment.group != ScriptKind.NONE) {
                    // pauseAfter segments with a script: final ones go to an English voice unless
                    // english_symbol_preferred is set, others use their label only when the script
                    // is not Latin. Both are marked degraded.
                    if (segment.isFinal && !settings.voicePrefs.getBoolean("pronunciation/english_symbol_preferred", false)) {
                        val entry = VoiceSelector.selectVoice(voiceSnapshot, "eng", null, null)
                        language = (if (entry != null) resolveVoice(entry, settings) else null) ?: baseVoice
                    } else {
                        val label = segment.label
                        val entry = if (segment.group != ScriptKind.LATINIC && label != null) {
                            VoiceSelector.selectVoice(voiceSnapshot, label, null, null)
                        } else {
                            null
                        }
                        language = (if (entry != null) resolveVoice(entry, settings) else null) ?: baseVoice
                    }
                    degraded = true
                } else {
                    // Without detection, a labelled segment uses that language's voice, or the
                    // base voice marked degraded. An unlabelled one continues with the previous
                    // voice.
                    val label = segment.label
                    if (label == null) {
                        language = previousLanguageVoice
                    } else {
                        val entry = VoiceSelector.selectVoice(voiceSnapshot, label, null, null)
                        if (entry != null) {
                            language = resolveVoice(entry, settings)
                        } else {
                            language = baseVoice
                            degraded = true
                        }
                    }
                }
                // Symbol segments are added on their own with their note as symbolKey, so they are
                // never merged into a neighbour and normalizeText can spell them out.
                if (segment.isFinal && segment.note != null) {
                    actualSelections.add(
                        RoutedSegment(
                            chunk.slice(segment.priority, segment.order),
                            language,
                            degraded,
                            segment.priority,
                            symbolKey = segment.note
                        )
                    )
                } else {
                    // Other segments go through appendSegment and merge with the previous entry
                    // when the voice is the same. The text is the slice from segment.priority to
                    // segment.order, and priority is the offset. The explicit flag is set for text
                    // that is neither a number nor a symbol and had a space before it or came from
                    // request context; after the loop it gates the voice fallback.
                    appendSegment(
                        actualSelections,
                        chunk.slice(segment.priority, segment.order),
                        language,
                        degraded,
                        segment.priority,
                        !segment.emphasis &&
                            !segment.isFinal &&
                            (segment.spaceBefore || segment.tag == "request_context")
                    )
                }
                // Number segments never change the voice that unlabelled text continues with.
                if (!segment.emphasis) previousLanguageVoice = language
            }
            if (DiagnosticLog.diagnosticsEnabled) {
                DiagnosticLog.logEvent(
                    "framework.language_routed",
                    "generation=${generation.generation} voices=${describeRoutes(actualSelections)}"
                )
            }
            return actualSelections
        } catch (throwable: Throwable) {
            Log.w("Vocalizer", "Language layout unavailable; using preferred voice", throwable)
            DiagnosticLog.logEvent(
                "framework.language_fallback",
                "generation=${generation.generation} voice=${fallback.id} reason=layout_error"
            )
            return listOf(RoutedSegment(chunk, fallback, true))
        }
    }

    /**
     * Runs up to attempts staged syntheses of one unit. Each attempt gets a new CachingPcmSink
     * published as state.stager, a watchdog and an awaitStaged wait. On success the buffer is
     * returned still held by state.stager. On failure it is released, and if attempts remain the
     * voice is rebuilt, with -303 when that fails. stagedMax keeps the largest value and spilled
     * bytes the sum. Example: attempts 2, where the first stalls and the rebuild and second both
     * succeed, gives code 0 and retries 1.
     */
    fun synthesizeWithRetry(
        state: SynthesisState,
        bridge: EngineBridge,
        entry: VoiceEntry,
        params: TtsSettings,
        text: String,
        boost: Float,
        format: PcmFormat?,
        firstUse: Boolean,
        attempts: Int
    ): AttemptResult {
        var spilled = 0L
        // Every pass of the loop sets code, so -3 is returned only when attempts is 0.
        var code = -3
        var stallReason: WatchdogReason? = null
        var buffer: CachingPcmSink? = null
        var retries = 0
        var stagedMax = 0
        for (attempt in 0 until attempts) {
            if (state.canceled.get()) {
                buffer?.release()
                state.stager = null
                return AttemptResult(null, -100, retries, stagedMax, spilled, stallReason)
            }
            bridge.setParams(params.rate, params.pitch, params.volume)
            val staged = CachingPcmSink(stagingDir(), format, boost, System::nanoTime)
            state.stager = staged
            // Any attempt after the first is watched as first use, the same as a voice that has
            // never produced audio.
            val watchdog = WatchdogState(WatchdogPolicy(), firstUse || attempt > 0, System.nanoTime())
            buffer = staged
            val future = executor.submit(SynthesisTask(text, state, bridge, entry, staged, 0))
            state.synthesisFuture = future
            val outcome = awaitStaged(state, bridge, staged, future, watchdog)
            state.synthesisFuture = null
            stagedMax = maxOf(stagedMax, staged.cache.maxStagedBytes)
            spilled += staged.cache.spilledBytes
            code = outcome.first
            stallReason = outcome.second
            if (code == 0) {
                return AttemptResult(staged, 0, retries, stagedMax, spilled, null)
            }
            staged.release()
            state.stager = null
            // A cancel during an attempt ends with -100 and no rebuild.
            if (code == -100 || state.canceled.get()) {
                return AttemptResult(null, -100, retries, stagedMax, spilled, stallReason)
            }
            if (attempt < attempts - 1) {
                retries++
                bridgesWarmed.remove(bridgeKey(bridge, entry))
                if (!rebuildVoice(state, bridge, entry)) {
                    return AttemptResult(null, -303, retries, stagedMax, spilled, stallReason)
                }
            }
        }
        return AttemptResult(null, code, retries, stagedMax, spilled, stallReason)
    }

    /**
     * Rearms the idle stop when a request ends, but only if no newer generation started meanwhile;
     * a newer request owns the stopper otherwise. The stopper is marked idle, any earlier callback
     * removed, and a SessionReleaseTask for this generation posted to run after 5 s. It is remembered as
     * pending so beginGeneration or onDestroy can remove it.
     */
    fun scheduleIdleStop(generation: Long) {
        val stopper = idleTimer.value as SynthesisSession
        synchronized(stopper) {
            if (stopper.generation == generation) {
                stopper.cancelled = false
                val pending = stopper.pendingRequest
                if (pending != null) {
                    (pending.service.mainHandler.value as Handler).removeCallbacks(pending.callbacks)
                }
                val host = stopper.synthesizer
                val task = ServiceTask(13, SessionReleaseTask(stopper, generation))
                val service = host as TtsService
                (service.mainHandler.value as Handler).postDelayed(task, 5000L)
                stopper.pendingRequest = ServiceHolder(service, task)
            }
        }
    }

    /**
     * Starts background synthesis of the next unit into a new CachingPcmSink. It uses text the
     * prefetcher has already normalized for this voice and source text, or normalizes now. The
     * buffer and future are published as state.aheadStager and state.aheadFuture for cancellation.
     * The returned PendingSegment keeps the source text, so the caller can match it to the next
     * unit. Returns null when the request is canceled or the text is empty.
     */
    fun prefetchAhead(state: SynthesisState, target: SegmentContext, format: PcmFormat?): PendingSegment? {
        val voice = target.voice
        val bridge = target.bridge
        val prefetcher = state.prefetcher
        val prefetched = prefetcher?.take(state, voice.id, target.text.text)
        val text = prefetched ?: normalizeChunk(target.text)
        if (!state.canceled.get() && text.text.length != 0) {
            val params = target.params
            // Prosody is set on the target's bridge, which belongs to a different voice when the
            // target is in the next segment.
            bridge.setParams(params.rate, params.pitch, params.volume)
            val dir = stagingDir()
            val boost = target.params.getSpeed()
            val buffer = CachingPcmSink(dir, format, boost, System::nanoTime)
            state.aheadStager = buffer
            // A pair not yet warmed gets a first-use watchdog, and its clock starts now.
            val firstUse = !bridgesWarmed.containsKey(bridgeKey(bridge, voice))
            val watchdog = WatchdogState(WatchdogPolicy(), firstUse, System.nanoTime())
            val future = executor.submit(SynthesisTask(text, state, bridge, voice, buffer, 2))
            state.aheadFuture = future
            return PendingSegment(target.text.text, text, buffer, future, watchdog, voice)
        }
        return null
    }

    /**
     * The bridge is released on the executor. runCatching absorbs the RejectedExecutionException
     * thrown after the executor has been shut down.
     */
    fun releaseBridge(bridge: EngineBridge) {
        runCatching { executor.execute(ServiceTask(11, bridge)) }
    }

    /**
     * Carries one request from voice selection to the final state of the callback. It picks a
     * voice, handles blank input, applies global dictionary rules, routes text to voices and
     * re-masks rules that cross voices. Then it speaks each segment unit by unit with ahead
     * synthesis and prefetch, skipping isolated failures. If an explicitly routed voice fails
     * before any audio, it calls itself once with the preferred-language voice forced. It ends by
     * finishing or failing the sink and logging timing and cache statistics.
     */
    fun synthesizeRequest(
        request: SynthesisRequest,
        state: SynthesisState,
        receivedAt: Long,
        forcedVoice: VoiceEntry?
    ) {
        val selectionSnapshot = snapshot()
        // Voice choice: the named voice by exact id, then by lower-case id, then the best match
        // for the request locale, then the default voice.
        val selectedVoice = request.voiceName
            ?.takeIf(String::isNotEmpty)
            ?.let { name ->
                selectionSnapshot.byId[name]
                    ?: selectionSnapshot.byLowerId[name.lowercase(Locale.ROOT)]
            }
            ?: VoiceSelector.selectVoice(
                selectionSnapshot,
                request.language,
                request.country,
                request.variant
            )
            ?: VoiceSelector.selectDefaultVoice(selectionSnapshot)
        if (selectedVoice == null) {
            // No voice at all fails the callback with -9.
            state.sink.fail(-9)
            return
        }
        val text = request.charSequenceText?.toString().orEmpty()
        val settings = VoiceSettings(this)
        state.spanMode = settings.getPunctuationMode()
        // Blank input completes as an empty success: the sink is started at 22050 Hz mono and
        // finished, or failed with the start error.
        if (isBlankText(state, this, text)) {
            DiagnosticLog.logEvent(
                "framework.empty_request_completed",
                "generation=${state.generation} caller=${request.callerUid}"
            )
            val start = state.sink.start(22050, 1)
            if (start == 0) {
                state.sink.finish()
                return
            }
            state.sink.fail(start)
            return
        }
        // Diagnostic logging is best effort, and any failure here is ignored. Full text is logged
        // when diagnostics are enabled, a setting that defaults to the full_text_logcat
        // preference.
        runCatching {
            DiagnosticLog.init(this)
            val settingsPrefs = settings.voicePrefs
            DiagnosticLog.logRequest(
                text,
                settingsPrefs.getBoolean(
                    "diagnostics/enabled",
                    settingsPrefs.getBoolean("diagnostics/full_text_logcat", false)
                )
            )
        }
        val requestParams = request.params
        // Exact-voice preview applies only to calls from this app's own uid that carry the preview
        // flag.
        val runtimePreview = request.callerUid == applicationInfo.uid &&
            requestParams != null && requestParams.getBoolean(PREVIEW_EXACT_VOICE_PARAM, false)
        // A forced voice comes first. Otherwise the selected voice is resolved through the
        // per-language settings, except in preview, where it is used exactly as selected.
        val baseVoice = forcedVoice ?: selectedVoice.takeUnless { runtimePreview }?.let { entry ->
            resolveVoice(entry, settings)
        } ?: selectedVoice
        // With the system prosody preference on, the caller's rate and pitch replace the voice
        // settings for every segment, with 100 when missing. Preview ignores it.
        val systemProsody = if (!runtimePreview && settings.voicePrefs.getBoolean("pronunciation/system_tts_prosody", false)) {
            val prosodyParams = request.params
            SystemTtsProsody(
                prosodyParams?.getInt("rate", 100) ?: 100,
                prosodyParams?.getInt("pitch", 100) ?: 100
            )
        } else {
            null
        }
        // Language routing and the later voice fallback are on only when system prosody is off and
        // auto-language is enabled.
        val prosodyFallback = systemProsody == null && settings.isAutoDetectEnabled()
        if (state.canceled.get()) return
        // A missing dictionary store throws, and onSynthesizeText turns that into a -3 failure.
        val store = app().dictionaryStore ?: throw IllegalStateException("Application not initialized")
        val rules = EntryHolder(store.rules.get())
        // Text that is blank once invisible characters are removed is rejected with -8, unlike the
        // first blank check, which completes as an empty success.
        val cleaned = TextUtils2.stripInvisible(text, false) ?: ""
        if (isBlankText(state, this, cleaned)) {
            DiagnosticLog.logEvent(
                "framework.request_rejected",
                "generation=${state.generation} reason=invisible-only length=${text.length}"
            )
            state.sink.fail(-8)
            return
        }
        // Global dictionary rules run over the whole request. The rewritten text is the second
        // slot of the output, and dictResult keeps the rules and span data that normalizeText uses
        // later.
        var dictResult = applyGlobalRules(rules, cleaned, { piece -> TextBreaks.emojiSpans(AnnotatedText(piece, emptyList()), state.spanMode, app().languageIndex()).map { it.start until it.end } }, LanguageLabelFunction(this))
        val processed = (dictResult.output as Slots).second as String
        if (isBlankText(state, this, processed)) {
            DiagnosticLog.logEvent(
                "framework.request_rejected",
                "generation=${state.generation} reason=global-dictionary-emptied length=${text.length}"
            )
            state.sink.fail(-8)
            return
        }
        val globalChunk = annotatedTextOf(processed)
        val routingStart = System.nanoTime()
        // A forced voice skips routing and marks the whole text as fallback.
        val routedSegments = if (forcedVoice != null) {
            listOf(RoutedSegment(globalChunk, forcedVoice, true))
        } else {
            chooseVoices(globalChunk, baseVoice, settings, runtimePreview, prosodyFallback, state)
        }
        // Routing time in whole milliseconds, logged as detectionMs.
        val routingMs = (System.nanoTime() - routingStart) / 1000000L
        if (state.canceled.get()) return
        // An empty routing result fails the request with -8.
        if (routedSegments.isEmpty()) {
            state.sink.fail(-8)
            return
        }
        // Light views of the routed segments with absolute offsets, used to test rules for
        // overlap.
        val pendingSegments = routedSegments.map { routed ->
            SegmentView(routed.text, routed.offset, routed.voice.lang3, routed.voice.id)
        }
        val normalizeSegment = SourceChunkFunction(this, settings, dictResult, state)
        val globalRules = dictResult.globalRules
        if (!globalRules.isEmpty()) {
            // A global rule spanning several voice segments is re-masked across all of them.
            for (rule in globalRules) {
                // A segment takes part in a rule when its range from offset to offset plus length
                // overlaps the rule's range. Example: a rule from 10 to 20 overlaps segments
                // covering 0 to 12 and 12 to 30, so both take part.
                val participants = pendingSegments.filter { segment ->
                    segment.offset < rule.end && rule.anchor() < segment.text.text.length + segment.offset
                }
                // Re-masking happens only when a rule touches more than one segment and at least
                // one segment has language- or voice-specific rules. Every segment is then masked,
                // not just the participants, and applyFinalEdits receives the union of all tokens.
                if (participants.size > 1 && participants.any { segment ->
                        rules.rulesFor(segment.language, segment.voiceId).isNotEmpty()
                    }
                ) {
                    val mappings = pendingSegments.map { segment ->
                        dictResult.mask(
                            segment.text,
                            segment.offset,
                            segment.language,
                            segment.voiceId,
                            rules,
                            true,
                            SegmentMaskContext(normalizeSegment, 0, segment)
                        )
                    }
                    val tokens = mappings.flatMap { mapping -> mapping.tokens }.toSet()
                    val restored = pendingSegments.zip(mappings).associate { (segment, mapping) ->
                        SpanKey(segment.offset, segment.text.text.length + segment.offset, segment.language, segment.voiceId) to
                            applyFinalEdits(mapping, tokens)
                    }
                    // The result replaces dictResult with a span cache keyed the same way
                    // normalizeText looks it up. The loop stops after the first qualifying rule,
                    // because that pass already masked every segment.
                    dictResult = DictionaryResult(dictResult.output, globalRules, restored, dictResult.labeler)
                    break
                }
            }
        }
        // Counter slots for the prefetcher. The summary reads misses from the first slot, hits
        // from the second and errors from the third.
        val prefetchStats = Slots(8)
        val prefetcher = Prefetcher(this, prefetchStats)
        state.prefetcher = prefetcher
        val iterator = routedSegments.iterator()
        var spilledTotal = 0L
        var fallbackSpeakers = 0
        var ahead: PendingSegment? = null
        var loadedVoiceId: String? = null
        var segmentIndex = 0
        var unitCount = 0
        var retries = 0
        var stagedMax = 0
        var sawPlayback = false
        var result = 0
        var explicitFailed = false
        var consecutiveFailures = 0
        var outputFormat: PcmFormat? = null
        var voiceBaseParams: TtsSettings? = null
        // Main loop over routed segments. The label lets cancellation and fatal failures leave
        // from inside the unit loop.
        segments@ while (iterator.hasNext()) {
            val nextIndex = segmentIndex + 1
            val routedSegment = iterator.next()
            if (state.canceled.get()) break
            if (routedSegment.fallback) fallbackSpeakers++
            val prepared = normalizeText(routedSegment, settings, dictResult, rules, state)
            // A segment with nothing to speak is skipped. Any ahead segment is cancelled and
            // released, since it was built for this segment's first unit.
            if (prepared == null) {
                val pending = ahead
                if (pending != null) {
                    pending.future.cancel(true)
                    pending.buffer.release()
                }
                segmentIndex = nextIndex
                ahead = null
                continue
            }
            val bridge = app().bridge(routedSegment.voice.bridge)
            // The bridge in use is published so cancelRequest releases it.
            state.bridge = bridge
            var voiceParams = settings.getVoiceParams(routedSegment.voice.id)
            if (systemProsody != null) {
                voiceParams = TtsSettings(
                    false,
                    systemProsody.rate,
                    systemProsody.pitch,
                    voiceParams.volume,
                    voiceParams.speed
                )
            }
            // Kept only for the final params log line, which therefore shows the last segment's
            // values.
            voiceBaseParams = voiceParams
            if (loadedVoiceId != routedSegment.voice.id) {
                loadedVoiceId = routedSegment.voice.id
            }
            // The text is broken into sentences and then units. allUnits flattens them, so the
            // unit after the current one is found through a running counter.
            val sentences = SentenceBreaker.splitSentences(prepared)
            val sentenceUnits = ArrayList<List<AnnotatedText>>(sentences.size)
            val allUnits = ArrayList<AnnotatedText>()
            for (sentence in sentences) {
                val units = SentenceBreaker.splitSegments(sentence)
                sentenceUnits.add(units)
                allUnits.addAll(units)
            }
            // Only a request that is a single unit in total gets a cache key.
            val singleUnit = routedSegments.size == 1 && sentenceUnits.size == 1 && sentenceUnits[0].size == 1
            var unitCounter = 0
            for ((sentenceIndex, units) in sentenceUnits.withIndex()) {
                for ((unitIndex, unit) in units.withIndex()) {
                    // A cancel leaves both the unit loop and the segment loop at once.
                    if (state.canceled.get()) break@segments
                    unitCount++
                    unitCounter++
                    val nextUnit = allUnits.getOrNull(unitCounter)
                    // The next unit (possibly of the next segment) is prepared while this one plays.
                    val target: SegmentContext? = if (nextUnit != null) {
                        SegmentContext(routedSegment.voice, bridge, voiceParams, nextUnit)
                    } else if (nextIndex < routedSegments.size && bridge.name() != "legacy") {
                        val nextSegment = routedSegments[nextIndex]
                        if (state.canceled.get()) {
                            null
                        } else {
                            val attempt = runCatching {
                                val nextText = normalizeText(nextSegment, settings, dictResult, rules, state)
                                val nextVoice = nextSegment.voice
                                if (nextText == null) return@runCatching null
                                val firstUnit = SentenceBreaker.splitSegments(SentenceBreaker.splitSentences(nextText).first())
                                    .firstOrNull() ?: return@runCatching null
                                var nextParams = settings.getVoiceParams(nextVoice.id)
                                if (systemProsody != null) {
                                    nextParams = TtsSettings(
                                        false,
                                        systemProsody.rate,
                                        systemProsody.pitch,
                                        nextParams.volume,
                                        nextParams.speed
                                    )
                                }
                                SegmentContext(nextVoice, app().bridge(nextVoice.bridge), nextParams, firstUnit)
                            }
                            attempt.exceptionOrNull()?.let { throwable ->
                                Log.i("Vocalizer", "Cross-segment ahead target skipped voice=" + nextSegment.voice.id, throwable)
                            }
                            attempt.getOrNull()
                        }
                    } else {
                        if (nextIndex < routedSegments.size) {
                            DiagnosticLog.logEvent(
                                "framework.cross_segment_ahead_skipped",
                                "generation=${state.generation} reason=legacy_late_callback voice=${routedSegment.voice.id}"
                            )
                        }
                        null
                    }
                    val lastInSentence = unitIndex == units.lastIndex
                    // Evaluated before this unit runs, so a pair counts as warm only after an
                    // earlier unit succeeded.
                    val firstUse = !bridgesWarmed.containsKey(bridgeKey(bridge, routedSegment.voice))
                    // An ahead segment is used only when it was built from exactly this unit's
                    // text; otherwise it is dropped and the unit is synthesized fresh.
                    if (ahead == null || ahead.sourceText != unit.text) {
                        ahead = null
                    }
                    val currentAhead = ahead
                    val speakText: AnnotatedText
                    if (currentAhead != null) {
                        speakText = currentAhead.text
                    } else {
                        // Without an ahead segment, prefetched text for this voice and unit is
                        // used when ready, or else the unit is normalized here. Empty text skips
                        // the unit.
                        val taken = prefetcher.take(state, routedSegment.voice.id, unit.text) ?: normalizeChunk(unit)
                        if (state.canceled.get()) break@segments
                        if (taken.text.length == 0) {
                            ahead = null
                            continue
                        }
                        speakText = taken
                    }
                    // The cache key joins bridge name, voice id, revision, model and sample rate,
                    // then rate, pitch, volume and variant, then the spoken text, separated by NUL
                    // characters. Any change to the voice or its prosody therefore misses the
                    // cache.
                    val cacheKey = if (singleUnit) {
                        val voice = routedSegment.voice
                        val spoken = speakText.text
                        val bridgeName = bridge.name()
                        "$bridgeName\u0000${voice.id}\u0000${voice.tier}/${voice.model}/${voice.sampleRate}\u0000" +
                            "${voiceParams.rate}/${voiceParams.pitch}/${voiceParams.volume}/${voiceParams.speed}\u0000$spoken"
                    } else {
                        null
                    }
                    if (target != null) {
                        val targetVoice = target.voice
                        val targetText = target.text
                        // The next target's text is sent to the prefetcher's executor for
                        // background normalization. The pending slot is reset first, and a
                        // rejected submission leaves it empty.
                        if (!prefetcher.closed.get() && !state.canceled.get()) {
                            val pending = prefetcher.pending
                            pending.set(null)
                            val requestGeneration = state.generation
                            val targetVoiceId = targetVoice.id
                            val plain = targetText.text
                            try {
                                prefetcher.executor.execute(
                                    PrefetchTask(prefetcher, state, prefetcher.service, targetText, requestGeneration, targetVoiceId, plain)
                                )
                            } catch (e: RejectedExecutionException) {
                                pending.set(null)
                            }
                        }
                    }
                    // hasMore is false only for the last unit of the last sentence of the last
                    // segment.
                    val hasMore = !(segmentIndex == routedSegments.lastIndex &&
                        sentenceIndex == sentences.lastIndex && lastInSentence)
                    val (segmentResult, nextAhead) = speakUnit(
                        state,
                        bridge,
                        routedSegment.voice,
                        voiceParams,
                        speakText.text,
                        voiceParams.getSpeed(),
                        ahead,
                        outputFormat,
                        firstUse,
                        cacheKey,
                        hasMore,
                        target
                    )
                    ahead = nextAhead
                    retries += segmentResult.retries
                    stagedMax = maxOf(stagedMax, segmentResult.stagedMax)
                    spilledTotal = segmentResult.spilledBytes + spilledTotal
                    result = segmentResult.code
                    // Success records the output format for later units, marks the pair warm and
                    // resets the failure streak.
                    if (result == 0) {
                        outputFormat = segmentResult.format
                        bridgesWarmed[bridgeKey(bridge, routedSegment.voice)] = true
                        consecutiveFailures = 0
                        sawPlayback = true
                        continue
                    }
                    // Records whether the failing segment was explicitly routed; this gates the
                    // voice fallback after the loop.
                    explicitFailed = routedSegment.detected
                    // A failure is fatal on cancellation, before any unit has played, or when the
                    // sink failed. After audio has played, up to two failures in a row are skipped
                    // and the third aborts. Example: ok, fail, fail, ok runs to the end, while ok,
                    // fail, fail, fail stops.
                    if (result == -100 || state.canceled.get() || !sawPlayback ||
                        state.sink.stopped || state.sink.failureCode() != 0
                    ) {
                        break@segments
                    }
                    consecutiveFailures++
                    if (consecutiveFailures >= 3) {
                        Log.i(
                            "Vocalizer",
                            "Consecutive segment failures; aborting generation=${state.generation} voice=${routedSegment.voice.id}" +
                                " consecutive=$consecutiveFailures limit=3 rc=$result"
                        )
                        break@segments
                    }
                    Log.i(
                        "Vocalizer",
                        "Segment failed; continuing generation=${state.generation} voice=${routedSegment.voice.id} rc=$result" +
                            " text=${speakText.text.take(24)}"
                    )
                    // Resetting result lets a request with skipped failures still end as success.
                    result = 0
                }
            }
            segmentIndex = nextIndex
            // When the next segment uses another voice on the same bridge and no ahead segment
            // already targets that voice, the voice is prepared now. Failures are only logged.
            val following = routedSegments.getOrNull(segmentIndex)
            if (!state.canceled.get() && following != null &&
                following.voice.bridge == routedSegment.voice.bridge &&
                following.voice.id != routedSegment.voice.id
            ) {
                val aheadVoiceId = ahead?.voice?.id
                if (aheadVoiceId != following.voice.id) {
                    runCatching { app().bridge(following.voice.bridge).prepare(following.voice) }
                        .exceptionOrNull()?.let { throwable ->
                            Log.i("Vocalizer", "Voice preparation skipped " + following.voice.id, throwable)
                        }
                }
            }
        }
        if (state.canceled.get()) return
        // Voice fallback. It applies when an explicitly routed segment failed, nothing was written
        // and the sink is healthy. Ahead work is stopped and the request runs again with the
        // preferred-language voice forced, if that voice differs from the last one used. The
        // forced voice makes the inner call skip this branch, so it recurses at most once.
        if (result != 0 && result != -100 && forcedVoice == null && prosodyFallback && explicitFailed && !runtimePreview) {
            val sink = state.sink
            if (sink.bytesWritten == 0L && !sink.stopped && state.sink.failureCode() == 0) {
                val fallbackVoice = findVoiceForLanguage(snapshot(), settings, settings.getPreferredLanguage())
                if (fallbackVoice != null && fallbackVoice.id != loadedVoiceId) {
                    state.aheadFuture?.cancel(true)
                    state.stager?.release()
                    state.aheadStager?.release()
                    state.prefetcher?.close()
                    DiagnosticLog.logEvent(
                        "framework.language_fallback",
                        "generation=${state.generation} reason=voice_failed from=$loadedVoiceId voice=${fallbackVoice.id} rc=$result"
                    )
                    synthesizeRequest(request, state, receivedAt, fallbackVoice)
                    return
                }
            }
        }
        // Final outcome: success finishes the sink, and a sink error raised by finish replaces it.
        // A zero result with nothing played becomes -204. A non-zero outcome fails the sink unless
        // it has already failed.
        var playbackResult = result
        if (playbackResult == 0 && sawPlayback) {
            state.sink.finish()
            if (state.sink.failureCode() != 0) {
                playbackResult = state.sink.failureCode()
            }
        } else if (playbackResult == 0) {
            playbackResult = -204
        }
        if (playbackResult != 0 && !state.sink.stopped) state.sink.fail(playbackResult)
        val totalMs = (System.nanoTime() - receivedAt) / 1000000L
        val sink = state.sink
        val channels = sink.channels
        // Duration assumes 16-bit samples. Example: 44100 bytes at 22050 Hz mono give
        // 44100*1000/(22050*2) = 1000 ms. rtf is wall time over audio time, or -1 without audio.
        val exactAudioMs = if (channels > 0) {
            sink.bytesWritten * 1000.0 / (sink.sampleRate * (channels * 2.0))
        } else {
            0.0
        }
        val audioMs = exactAudioMs.toLong()
        val rtf = if (exactAudioMs > 0.0) totalMs / exactAudioMs else -1.0
        Log.i(
            "Vocalizer",
            "synth generation=${state.generation} voice=${baseVoice.id} bridge=${baseVoice.bridge} rc=$playbackResult" +
                " ms=$totalMs firstAudioMs=${state.sink.firstAudioMs()} bytes=${state.sink.bytesWritten}" +
                " audioMs=$audioMs rtf=$rtf units=$unitCount streamed=${state.streamedCount}" +
                " staged=${state.stagedCount} retries=$retries stagedMax=$stagedMax spilledBytes=$spilledTotal" +
                " cacheHits=$cacheHitCount protectedSpans=${globalChunk.spans.size}" +
                " prefetchHit=${(prefetchStats.second as AtomicLong).get()}" +
                " prefetchMiss=${(prefetchStats.first as AtomicLong).get()}" +
                " prefetchError=${(prefetchStats.third as AtomicLong).get()}" +
                " detectedSegments=${routedSegments.size} fallbackSegments=$fallbackSpeakers" +
                " routeVoices=${routeSummary(routedSegments)} detectionMs=$routingMs" +
                " terminal=${describeResult(state, playbackResult)}"
        )
        DiagnosticLog.logEvent(
            "framework.playback_result",
            "generation=${state.generation} rc=$playbackResult bytes=${state.sink.bytesWritten} " +
                "audioMs=$audioMs firstAudioMs=${state.sink.firstAudioMs()}"
        )
        val cache = phraseCache
        val summary = "generation=${state.generation} voice=${baseVoice.id} bridge=${baseVoice.bridge} rc=$playbackResult" +
            " ms=$totalMs firstAudioMs=${state.sink.firstAudioMs()} bytes=${state.sink.bytesWritten}" +
            " audioMs=$audioMs rtf=$rtf units=$unitCount streamed=${state.streamedCount}" +
            " staged=${state.stagedCount} retries=$retries stagedMax=$stagedMax spilledBytes=$spilledTotal" +
            " prefetchHit=${(prefetchStats.second as AtomicLong).get()}" +
            " prefetchMiss=${(prefetchStats.first as AtomicLong).get()}" +
            " prefetchError=${(prefetchStats.third as AtomicLong).get()}" +
            " detectedSegments=${routedSegments.size} fallbackSegments=$fallbackSpeakers" +
            " routeVoices=${routeSummary(routedSegments)} detectionMs=$routingMs" +
            " terminal=${describeResult(state, playbackResult)} cacheHit=${if (state.cacheHit) 1 else 0}" +
            " cacheStat=${cache.hits}/${cache.misses}/${cache.puts}/${cache.evictions}/"
        // The cache size is read under the lock and appended as the last cache statistic.
        val cacheSize = synchronized(cache.lock) { cache.totalSize }
        DiagnosticLog.logEvent("framework.request_summary", summary + cacheSize)
        Log.i(
            "Vocalizer",
            "params generation=" + state.generation + " base=" + baseVoice.id + " requestRate=" +
                request.speechRate + " requestPitch=" + request.pitch +
                " rate=" + voiceBaseParams?.rate + " pitch=" + voiceBaseParams?.pitch +
                " volume=" + voiceBaseParams?.volume + " boost=" + voiceBaseParams?.getSpeed()
        )
    }

    companion object {
        /** Read by the service's task classes when they start; it carries no value. */
        @JvmField
        val flags = 0

        const val ACTIVE_SYNTHESIS_CHANNEL = "active_synthesis"
        private const val PREVIEW_EXACT_VOICE_PARAM = "tts.vocalizer.preview_exact_voice"

        /**
         * Text counts as blank only when it is whitespace and holds no protected span under the
         * request's span mode.
         */
        fun isBlankText(state: SynthesisState, service: TtsService, text: String): Boolean {
            if (text.isBlank()) {
                val mode = state.spanMode
                val patterns = app().languageIndex()
                // Blank text still counts when it contains protected spans.
                if (TextBreaks.emojiSpans(annotatedTextOf(text), mode, patterns).isEmpty()) {
                    return true
                }
            }
            return false
        }

        /**
         * Staged synthesis with up to two attempts, played at once. speakUnit uses it after direct
         * streaming fails. It works like the staged branch of speakUnit but starts no ahead
         * synthesis. A cancel before playback releases the buffer and returns -100. Successful
         * output is trimmed and cached when a key is given.
         */
        fun synthesizeStaged(
            service: TtsService,
            state: SynthesisState,
            bridge: EngineBridge,
            entry: VoiceEntry,
            params: TtsSettings,
            text: String,
            boost: Float,
            format: PcmFormat?,
            firstUse: Boolean,
            cacheKey: String?,
            hasMore: Boolean
        ): SegmentResult {
            val attempt = service.synthesizeWithRetry(state, bridge, entry, params, text, boost, format, firstUse, 2)
            val buffer = attempt.buffer
            val code = attempt.code
            if (code == 0 && buffer != null) {
                val bytes = if (cacheKey != null) buffer.snapshotBytes() else null
                if (!state.canceled.get()) {
                    val played = CachingPcmSink.playTo(buffer, state.sink, hasMore)
                    state.stager = null
                    if (played == 0) {
                        state.stagedCount++
                        if (bytes != null) {
                            val bufferFormat = buffer.format()
                            if (bufferFormat != null) {
                                val trimmed = trimPcm(bytes, bufferFormat)
                                if (trimmed != null) {
                                    service.phraseCache.put(
                                        cacheKey!!,
                                        PcmChunk(bufferFormat.sampleRate, trimmed, bufferFormat.channelCount)
                                    )
                                }
                            }
                        }
                        return SegmentResult(0, buffer.format(), attempt.retries, attempt.stagedMax, attempt.spilledBytes)
                    }
                    return SegmentResult(played, format, attempt.retries, attempt.stagedMax, attempt.spilledBytes)
                }
                buffer.release()
                state.stager = null
                return SegmentResult(-100, format, attempt.retries, attempt.stagedMax, attempt.spilledBytes)
            }
            return SegmentResult(code, format, attempt.retries, attempt.stagedMax, attempt.spilledBytes, attempt.stallReason)
        }

        /**
         * Terminal label for logs; cancellation outranks any code.
         */
        fun describeResult(state: SynthesisState, result: Int): String {
            if (state.canceled.get()) {
                return "canceled"
            }
            if (result == 0) {
                return "done"
            }
            return "error:$result"
        }

        /**
         * Cuts the leading and trailing inaudible parts found by findFirstNonSilentOffset and trimTrailingSilence.
         * Returns null when nothing audible remains, so empty audio is never cached.
         */
        fun trimPcm(data: ByteArray, format: PcmFormat): ByteArray? {
            val end = trimTrailingSilence(format.channelCount, data, format.sampleRate)
            val start = findFirstNonSilentOffset(data, format.channelCount)
            if (end <= start) {
                return null
            }
            return data.copyOfRange(start, end)
        }

        /**
         * Key for bridgesWarmed: the bridge name and the voice id.
         */
        fun bridgeKey(bridge: EngineBridge, entry: VoiceEntry): String =
            bridge.name() + "/" + entry.id

        /**
         * Throws while the application instance is unset; in onSynthesizeText this ends as a -3
         * failure.
         */
        fun app(): VocalizerApp =
            VocalizerApp.instance ?: throw IllegalStateException("VocalizerApp is not initialized")

        fun appendSegment(
            target: ArrayList<RoutedSegment>,
            chunk: AnnotatedText,
            language: VoiceEntry,
            fallbackUsed: Boolean,
            offset: Int,
            explicitLanguage: Boolean
        ) {
            // Empty slices are dropped. A merge concatenates the text, ORs the fallback and
            // explicit flags, and keeps the first segment's offset.
            if (chunk.text.length == 0) return
            val last = target.lastOrNull()
            if (last?.voice?.id == language.id && last.symbolKey == null) {
                // Consecutive segments for the same voice are merged, except into a symbol segment.
                target[target.lastIndex] = RoutedSegment(
                    last.text + chunk,
                    last.voice,
                    last.fallback || fallbackUsed,
                    last.offset,
                    last.detected || explicitLanguage
                )
                return
            }
            target.add(RoutedSegment(chunk, language, fallbackUsed, offset, explicitLanguage))
        }

        /**
         * Maps a voice to the one assigned in settings for its language, trying the exact code and
         * then its base, where iii and yue count as zho. An assigned id is used only if it is
         * registered and its normalized language equals the entry's. Otherwise the first
         * registered voice for the language, or for the base when none exist, with a matching
         * normalized language is used, and the entry itself when nothing matches.
         */
        fun resolveVoice(entry: VoiceEntry, settings: VoiceSettings): VoiceEntry {
            val snapshot = snapshot()
            val language = entry.lang3
            var baseLanguage = LanguageTags.splitLocaleTag(language)?.getOrNull(0)
                ?: language.trim().lowercase(Locale.ROOT)
            if (baseLanguage == "iii" || baseLanguage == "yue") {
                baseLanguage = "zho"
            }
            val assigned = listOfNotNull(settings.getVoiceForLanguage(language), settings.getVoiceForLanguage(baseLanguage))
                .filter { id -> id.length > 0 }
                .asSequence()
                .distinct()
                .mapNotNull { id -> snapshot.byId[id] }
                .firstOrNull { voice -> HdrPackageParser.normalizeLanguageCode(voice.lang3) == HdrPackageParser.normalizeLanguageCode(language) }
            if (assigned != null) {
                return assigned
            }
            var voices = snapshot.byLanguage[language] ?: emptyList()
            if (voices.isEmpty()) {
                voices = snapshot.byLanguage[baseLanguage] ?: emptyList()
            }
            return voices.firstOrNull { voice -> HdrPackageParser.normalizeLanguageCode(voice.lang3) == HdrPackageParser.normalizeLanguageCode(language) } ?: entry
        }

        /**
         * Replays cached PCM into the sink in chunks of at most 8192 bytes, checking cancellation
         * before each chunk. Returns null when the request already has a different format, leaving
         * synthesis to the caller. Example: 20000 bytes are written as 8192, 8192 and 3616. Any
         * non-zero start or write code ends the replay with that code.
         */
        fun writeCachedAudio(
            state: SynthesisState,
            cached: PcmChunk,
            format: PcmFormat?
        ): SegmentResult? {
            val channelCount = cached.channelCount
            val sampleRate = cached.sampleRate
            if (format != null && (format.sampleRate != sampleRate || format.channelCount != channelCount)) return null
            val canceled = state.canceled
            if (canceled.get()) return SegmentResult(-100, format, 0, 0, 0L)
            val sink = state.sink
            val start = sink.start(sampleRate, channelCount)
            if (start != 0) return SegmentResult(start, format, 0, 0, 0L)
            var offset = 0
            while (true) {
                val pcm = cached.pcm
                if (offset >= pcm.size) {
                    return SegmentResult(0, PcmFormat(sampleRate, channelCount), 0, 0, 0L)
                }
                if (canceled.get()) return SegmentResult(-100, format, 0, 0, 0L)
                val count = minOf(8192, pcm.size - offset)
                val write = sink.write(pcm, offset, count)
                if (write != 0) return SegmentResult(write, format, 0, 0, 0L)
                offset += count
            }
        }

        /**
         * Prefers the voice assigned in settings when it matches the language, then the first
         * registered voice for that language that matches. For zho, any registered voice whose
         * base language is zho, iii or yue is the last resort; other languages return null.
         */
        fun findVoiceForLanguage(
            snapshot: VoiceRepository.Snapshot,
            settings: VoiceSettings,
            language: String
        ): VoiceEntry? {
            var assigned = snapshot.byId[settings.getVoiceForLanguage(language)]
            if (assigned != null) {
                if (!matchesLanguage(language, assigned)) {
                    assigned = null
                }
                if (assigned != null) {
                    return assigned
                }
            }
            val match = (snapshot.byLanguage[language] ?: emptyList()).firstOrNull { entry -> matchesLanguage(language, entry) }
            if (match == null) {
                if (language == "zho") {
                    return snapshot.voices.firstOrNull { entry -> matchesLanguage(language, entry) }
                }
                return null
            }
            return match
        }

        /**
         * lang3 must match exactly, except when the request is for zho; then the candidate's base
         * subtag is compared after mapping iii and yue.
         */
        fun matchesLanguage(language: String, entry: VoiceEntry): Boolean {
            if (entry.lang3 != language) {
                if (language == "zho") {
                    val candidate = entry.lang3
                    val baseLanguage = LanguageTags.splitLocaleTag(candidate)?.getOrNull(0)
                        ?: candidate.trim().lowercase(Locale.ROOT)
                    // Yi and Cantonese voices count as Chinese.
                    if ((if (baseLanguage == "iii" || baseLanguage == "yue") "zho" else baseLanguage) == "zho") {
                        return true
                    }
                }
                return false
            }
            return true
        }

        /**
         * Empty text is returned as it is; anything else goes through app.langid.TextNormalizer(1).
         */
        @JvmStatic
        fun normalizeChunk(chunk: AnnotatedText): AnnotatedText {
            if (chunk.text.length == 0) {
                return chunk
            }
            return chunk.transformText(app.langid.TextNormalizer(1))
        }

        /**
         * Blocks until the task returns its code as a Number. Cancellation or interruption gives
         * -100, and an exception inside the task gives -3. An interrupt also restores the flag.
         */
        fun awaitResult(future: Future<*>): Int {
            var result = -100
            try {
                return (future.get()!! as Number).toInt()
            } catch (_: CancellationException) {
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (_: ExecutionException) {
                result = -3
            }
            return result
        }

        /**
         * Log form of each segment: the quoted text and its label, then num, fb and sym for
         * emphasis, pauseAfter and isFinal, and any tag.
         */
        fun describeSegments(segments: List<TextSegment>): String = buildString {
            segments.forEachIndexed { index, segment ->
                if (index > 0) append(", ")
                append('\'')
                append(segment.text)
                append("'|")
                append(segment.label ?: "?")
                if (segment.emphasis) append("|num")
                if (segment.pauseAfter) append("|fb")
                if (segment.isFinal) append("|sym")
                segment.tag?.let { tag -> append("|reason=").append(tag) }
            }
        }

        /**
         * Voice ids in order with consecutive repeats collapsed, at most 8 of them followed by
         * >... when more exist. Example: a, a, b, a gives a>b>a.
         */
        fun routeSummary(segments: List<RoutedSegment>): String = buildString {
            var previous: String? = null
            var count = 0
            for (segment in segments) {
                if (segment.voice.id == previous) {
                    continue
                }
                if (count == 8) {
                    append(">...")
                    break
                }
                if (isNotEmpty()) append('>')
                append(segment.voice.id)
                previous = segment.voice.id
                count++
            }
        }

        /**
         * Each routed segment's quoted text and voice id, with fb when it used a fallback.
         */
        fun describeRoutes(segments: ArrayList<RoutedSegment>): String = buildString {
            segments.forEachIndexed { index, segment ->
                if (index > 0) append(", ")
                append('\'').append(segment.text.text).append("'|").append(segment.voice.id)
                if (segment.fallback) append("|fb")
            }
        }

        /**
         * The current voice registry snapshot; throws while the application is not initialized.
         */
        fun snapshot(): VoiceRepository.Snapshot = app().repo().get()
    }
}
