/*
 * Groups a SynthesisEngine with two FocusActionDispatchers and mutable generation, cancelled and
 * pendingRequest state. SessionReleaseTask reads and clears that state while holding this object's
 * monitor and then dispatches stopHandler.
 */
package app.pcm;

import focus.FocusActionDispatcher;
import app.tts.service.ServiceHolder;
import synthesis.SynthesisEngine;

public final class SynthesisSession {

    public final SynthesisEngine synthesizer;

    public final FocusActionDispatcher cacheSink;

    public final FocusActionDispatcher stopHandler;

    public long generation;

    public boolean cancelled;

    public ServiceHolder pendingRequest;

    public SynthesisSession(SynthesisEngine synthesizer, FocusActionDispatcher cacheSink, FocusActionDispatcher stopHandler) {
        this.synthesizer = synthesizer;
        this.cacheSink = cacheSink;
        this.stopHandler = stopHandler;
    }
}
