package vocalizer_e.tts;

import android.speech.tts.SynthesisCallback;

/**
 * Stand-in for the "vex" engine's Java peer (a device, not rebuilt). Loading the class loads its
 * native library, the stand-in libttsenginevocalizer.so (stubs/native): the pack's *.hdr voices,
 * the stand-in waveform through a SynthesisCallback, TextToSpeech's language codes.
 */
public class SynthesisProxy {
    static {
        System.loadLibrary("ttsenginevocalizer");
    }

    /** The native engine's slot; 0 when the pack held no voice. */
    public int data;

    public SynthesisProxy(String libraryDir, String dataPath) {
        data = create(dataPath);
    }

    private static native int create(String dataPath);

    public native int loadLanguage(String language, String country, String variant);

    public native int isLanguageAvailable(String language, String country, String variant);

    /** 2 = volume (0..100), 3 = rate, 4 = pitch (percent of normal). */
    public native int setProperty(int property, int value);

    public native int synthesizeText(String text, SynthesisCallback callback);

    public native int stop();

    public native int destroy();

    public native String getAvailableLanguages();

    public native String[] getLanguage();

    public native String getVoiceDetail(String voice);
}
