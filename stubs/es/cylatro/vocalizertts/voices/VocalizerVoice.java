package es.cylatro.vocalizertts.voices;

/**
 * Stand-in (the "cf" engine is a device here): a voice that the native engine found in the pack's
 * headers; the stand-in libNuanceVocalizer.so builds it and selects it again by name.
 */
public final class VocalizerVoice {
    public final String name;
    public final String language;
    public final int sampleRate;

    public VocalizerVoice(String name, String language, int sampleRate) {
        this.name = name;
        this.language = language;
        this.sampleRate = sampleRate;
    }
}
