/*
 * Asks an EngineBridge to rebuild one voice entry and returns the bridge's result, so the rebuild
 * can be submitted to an executor and its outcome read from the Future.
 */
package app.tts.service;

import java.util.concurrent.Callable;

import tts.vocalizer.TtsService;
import tts.vocalizer.engine.EngineBridge;
import tts.vocalizer.voice.VoiceEntry;

public final class RebuildVoiceTask implements Callable<Boolean> {
    public final EngineBridge bridge;
    public final VoiceEntry entry;

    public RebuildVoiceTask(EngineBridge EngineBridge2, VoiceEntry VoiceEntry2) {
        this.bridge = EngineBridge2;
        this.entry = VoiceEntry2;
    }

    @Override
    public final Boolean call() {
        int flags = TtsService.flags;
        return this.bridge.rebuild(this.entry);
    }
}
