/*
 * Pairs a PcmSink with the VoiceEntry to synthesize. errorCode, the VocalizerSession job and the
 * finished flag are volatile, so updates made on one thread are visible to others without locking.
 */
package app.pcm;

import tts.vocalizer.engine.PcmSink;
import tts.vocalizer.voice.VoiceEntry;

public final class SynthesisRequest2 {

    public final PcmSink sink;

    public final VoiceEntry voice;

    public volatile int errorCode;

    public volatile VocalizerSession job;

    public volatile boolean finished;

    public SynthesisRequest2(PcmSink pcm, VoiceEntry voice) {
        this.sink = pcm;
        this.voice = voice;
    }
}
