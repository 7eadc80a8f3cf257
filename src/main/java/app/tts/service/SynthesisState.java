package app.tts.service;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pcm.BufferedPcmSink;
import app.pcm.CachingPcmSink;
import app.pcm.SynthesisPcmSink;

import prefetch.Prefetcher;
import tts.vocalizer.engine.EngineBridge;

/**
 * Per-request state shared across threads. cacheHit, streamedCount and stagedCount are not
 * volatile, so their writes need other synchronization to be seen elsewhere.
 */
public final class SynthesisState {
    public final long generation;
    public volatile Prefetcher prefetcher;
    public volatile Future aheadFuture;
    public volatile BufferedPcmSink streamSink;
    public final SynthesisPcmSink sink;
    public volatile Future synthesisFuture;
    public volatile EngineBridge bridge;
    public boolean cacheHit;
    public volatile CachingPcmSink aheadStager;
    public volatile int spanMode;
    public volatile CachingPcmSink stager;
    public int streamedCount;
    public int stagedCount;

    public final AtomicBoolean canceled;

    public SynthesisState(long generation, SynthesisPcmSink SynthesisPcmSink2) {
        this.generation = generation;
        this.sink = SynthesisPcmSink2;
        // canceled starts false. CancelCheck and PrefetchTask poll it.
        this.canceled = new AtomicBoolean();
    }
}
