/*
 * Reports whether a synthesis request has been canceled, reading the shared AtomicBoolean afresh
 * on each call so that changes made on other threads are seen.
 */
package app.tts.service;

import java.util.function.BooleanSupplier;

import tts.vocalizer.TtsService;

public final class CancelCheck implements BooleanSupplier {
    public final SynthesisState state;

    public CancelCheck(SynthesisState synthesisState) {
        this.state = synthesisState;
    }

    @Override
    public final boolean getAsBoolean() {
        int flags = TtsService.flags;
        return this.state.canceled.get();
    }
}
