package com.nuance.android.vocalizer;

/** Stand-in (the legacy engine's Java API is a device here): receives the engine's 16-bit mono PCM. */
public interface VocalizerAudioOutputListener {
    /** Returns false to stop the request. */
    boolean onAudioOutput(String id, short[] samples, int count, int sampleRate);
}
