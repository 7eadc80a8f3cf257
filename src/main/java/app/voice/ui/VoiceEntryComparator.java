package app.voice.ui;

import java.util.Comparator;

import tts.vocalizer.voice.VoiceEntry;

/**
 * Orders voice entries by the display name of their language.
 */
public final class VoiceEntryComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Both arguments must be VoiceEntry instances; the order follows language display names,
        // not the raw lang3 codes.
        String lang1 = VoiceSettingsScreensKt.getLanguageName(((VoiceEntry) a).lang3);
        String lang2 = VoiceSettingsScreensKt.getLanguageName(((VoiceEntry) b).lang3);
        return u1.y_2.l(lang1, lang2);
    }
}
