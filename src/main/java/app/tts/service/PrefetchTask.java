/*
 * Checks both the prefetcher's closed flag and the request's canceled flag before and again after
 * TtsService.normalizeChunk, so a result is published only while the prefetcher is open and the
 * request is live. On failure the pending slot is cleared; then, unless the task was closed or
 * canceled meanwhile, the failure counter in chunk.stats.third is incremented and the error is
 * logged at info level. All state lives in the final fields set by the constructor.
 */
package app.tts.service;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.langid.AnnotatedText;
import app.regex.StringUtils;
import common.Slots;
import prefetch.Prefetcher;

import tts.vocalizer.TtsService;

/**
 * Normalizes one chunk ahead of use and stores the result in chunk.pending, tagged with generation,
 * voice and chunk text.
 */
public final class PrefetchTask implements Runnable {
    /**
     * Supplies the closed flag, the pending slot and the stats this task writes to.
     */
    public final Prefetcher chunk;
    /**
     * Shared request state; only its canceled flag is read here.
     */
    public final SynthesisState state;
    public final TtsService service;
    public final AnnotatedText text;
    /**
     * Request generation, copied into the PrefetchedChunk tag and the failure log.
     */
    public final long generation;
    public final String voice;
    /**
     * Raw chunk text, used in the tag and, passed through StringUtils.truncate with 24, in the
     * failure log.
     */
    public final String chunkText;

    public PrefetchTask(Prefetcher chunk, SynthesisState synthesisState, TtsService ttsService, AnnotatedText annotatedText, long l, String string, String string2) {
        this.chunk = chunk;
        this.state = synthesisState;
        this.service = ttsService;
        this.text = annotatedText;
        this.generation = l;
        this.voice = string;
        this.chunkText = string2;
    }

    @Override
    public final void run() {
        AnnotatedText annotatedText = this.text;
        long l = this.generation;
        String string = this.voice;
        String string2 = this.chunkText;
        Prefetcher chunk = this.chunk;
        AtomicBoolean atomicBoolean = chunk.closed;
        AtomicReference atomicReference = chunk.pending;
        // If the prefetcher is closed or the request canceled at the start, nothing is written to
        // pending.
        if (atomicBoolean.get()) return;
        if (this.state.canceled.get()) {
            return;
        }
        try {
            AnnotatedText normalized = TtsService.normalizeChunk(annotatedText);
            // Checked again because either flag may have flipped during normalization; a late
            // result is dropped, not stored.
            if (atomicBoolean.get()) return;
            if (this.state.canceled.get()) {
                return;
            }
            // set replaces any earlier pending entry, so only the latest prefetched chunk is kept.
            atomicReference.set(new PrefetchedChunk(l, string, string2, normalized));
            return;
        }
        catch (Throwable throwable) {
            // pending is cleared before the flag checks, so a failed prefetch leaves no earlier
            // entry behind, even when closed or canceled.
            atomicReference.set(null);
            if (atomicBoolean.get()) return;
            // Failures after a close or a cancel are neither counted nor logged.
            if (this.state.canceled.get()) return;
            ((AtomicLong) chunk.stats.third).incrementAndGet();
            String message = "Chunk prefetch failed generation=" + l + " voice=" + string + " text=" + StringUtils.truncate(24, string2);
            Log.i("Vocalizer", message, throwable);
            return;
        }
    }
}
