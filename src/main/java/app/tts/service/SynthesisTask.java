/*
 * Runs one native synthesis of a text into a PCM sink and returns the engine's int result, or -3
 * when anything inside the try throws. mode sets how text and sink are typed: 0 takes a String
 * into a CachingPcmSink, 1 a String into a BufferedPcmSink, and any other value an AnnotatedText's
 * text into a CachingPcmSink. Each branch logs a start event with generation, engine name and
 * voice id, and it logs failures rather than rethrowing them, so the Future completes normally.
 */
package app.tts.service;

import android.util.Log;

import app.langid.AnnotatedText;
import app.pcm.BufferedPcmSink;
import app.pcm.CachingPcmSink;
import app.pcm.DiagnosticLog;

import java.util.concurrent.Callable;

import tts.vocalizer.TtsService;
import tts.vocalizer.engine.EngineBridge;
import tts.vocalizer.engine.PcmSink;
import tts.vocalizer.voice.VoiceEntry;

public final class SynthesisTask implements Callable {
    /**
     * Set once; it chooses the branch in call and so the runtime types that text and sink must
     * have.
     */
    public final int mode;
    public final CharSequence text;
    /**
     * Only the generation is read from state here.
     */
    public final SynthesisState state;
    public final EngineBridge bridge;
    public final VoiceEntry voice;
    public final PcmSink sink;

    public SynthesisTask(CharSequence charSequence, SynthesisState synthesisState, EngineBridge EngineBridge, VoiceEntry VoiceEntry2, PcmSink pcmSink, int n) {
        this.mode = n;
        this.text = charSequence;
        this.state = synthesisState;
        this.bridge = EngineBridge;
        this.voice = VoiceEntry2;
        this.sink = pcmSink;
    }

    @Override
    public final Object call() {
        // n is assigned only when synthesize returns, so -3 remains whenever the try throws,
        // including from the start log or bridge.name().
        int n = -3;
        switch (this.mode) {
            default: {
                // The default branch needs an AnnotatedText and a CachingPcmSink; a mismatch
                // throws ClassCastException here, outside the try, so the caller sees an exception
                // instead of -3.
                String string = ((AnnotatedText) this.text).text;
                long generation = this.state.generation;
                CachingPcmSink cachingPcmSink = (CachingPcmSink) this.sink;
                int flags = TtsService.flags;
                try {
                    // Logged before synthesize, so the start event is recorded even when the
                    // engine call then throws.
                    DiagnosticLog.logRedacted("engine.synthesis_started", string, "generation=" + generation + " engine=" + this.bridge.name() + " voice=" + this.voice.id);
                    n = this.bridge.synthesize(string, this.voice, cachingPcmSink);
                }
                catch (Throwable throwable) {
                    Log.e("Vocalizer", "Native synthesis failed generation=" + generation + " voice=" + this.voice.id, throwable);
                    DiagnosticLog.logEvent("engine.synthesis_failed", "generation=" + generation + " voice=" + this.voice.id, throwable);
                }
                return n;
            }
            case 1: {
                // Mode 1 needs a String and a BufferedPcmSink, and a mismatch throws here, outside
                // the try.
                String string = (String) this.text;
                long generation = this.state.generation;
                BufferedPcmSink bufferedPcmSink = (BufferedPcmSink) this.sink;
                int flags = TtsService.flags;
                try {
                    DiagnosticLog.logRedacted("engine.synthesis_started", string, "generation=" + generation + " engine=" + this.bridge.name() + " voice=" + this.voice.id);
                    n = this.bridge.synthesize(string, this.voice, bufferedPcmSink);
                }
                catch (Throwable throwable) {
                    Log.e("Vocalizer", "Native synthesis failed generation=" + generation + " voice=" + this.voice.id, throwable);
                    DiagnosticLog.logEvent("engine.synthesis_failed", "generation=" + generation + " voice=" + this.voice.id, throwable);
                }
                return n;
            }
            case 0: {
                // Mode 0 is the same as the default branch except that the text must be a plain
                // String.
                String string = (String) this.text;
                long generation = this.state.generation;
                CachingPcmSink cachingPcmSink = (CachingPcmSink) this.sink;
                int flags = TtsService.flags;
                try {
                    DiagnosticLog.logRedacted("engine.synthesis_started", string, "generation=" + generation + " engine=" + this.bridge.name() + " voice=" + this.voice.id);
                    n = this.bridge.synthesize(string, this.voice, cachingPcmSink);
                }
                catch (Throwable throwable) {
                    Log.e("Vocalizer", "Native synthesis failed generation=" + generation + " voice=" + this.voice.id, throwable);
                    DiagnosticLog.logEvent("engine.synthesis_failed", "generation=" + generation + " voice=" + this.voice.id, throwable);
                }
                return n;
            }
        }
    }
}
