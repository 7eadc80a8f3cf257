package com.nuance.android.vocalizer;

/** Stand-in (the legacy engine's Java API is a device here): a voice the engine found in the pack's headers. */
public final class VocalizerVoice {
    private final String voiceName;
    private final String languageTLW;
    private final String voiceType;
    private final int sampleRate;

    public VocalizerVoice(String voiceName, String languageTLW, String voiceType, int sampleRate) {
        this.voiceName = voiceName;
        this.languageTLW = languageTLW;
        this.voiceType = voiceType;
        this.sampleRate = sampleRate;
    }

    public String getVoiceName() { return voiceName; }

    public String getLanguageTLW() { return languageTLW; }

    public String getVoiceType() { return voiceType; }

    public int getSampleRate() { return sampleRate; }
}
