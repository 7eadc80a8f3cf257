package app.tts.service;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pcm.BufferedPcmSink;
import app.pcm.CachingPcmSink;
import app.pcm.SynthesisPcmSink;

import tts.vocalizer.engine.EngineBridge;

/**
 * Per-request state shared across threads. finished, pendingA and pendingB are not volatile, so
 * their writes need other synchronization to be seen elsewhere.
 */
public final class SynthesisState {
    public final long generation;
    public volatile B0.q_2 chunk;
    public volatile Future prefetchTask;
    public volatile BufferedPcmSink sinkC;
    public final SynthesisPcmSink listener;
    public volatile Future task;
    public volatile EngineBridge bridge;
    public boolean finished;
    public volatile CachingPcmSink sinkB;
    public volatile int status;
    public volatile CachingPcmSink sinkA;
    public int pendingA;
    public int pendingB;

    public final AtomicBoolean cancelled;

    public SynthesisState(long generation, SynthesisPcmSink SynthesisPcmSink2) {
        this.generation = generation;
        this.listener = SynthesisPcmSink2;
        // cancelled starts false. CancelCheck and PrefetchTask poll it.
        this.cancelled = new AtomicBoolean();
    }
}
