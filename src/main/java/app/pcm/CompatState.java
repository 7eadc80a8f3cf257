/*
 * Immutable bundle of an engine path string, a LegacyEngine worker and an insertion-ordered map of
 * voices keyed by string. Equality compares all three parts, so two states match only when path,
 * worker and voice map (entries and values) are equal.
 */
package app.pcm;

import java.util.LinkedHashMap;

import tts.vocalizer.voice.VoiceEntry;

public final class CompatState {

    public final String path;

    public final LegacyEngine worker;

    public final LinkedHashMap<String, VoiceEntry> voices;

    public CompatState(String engine, LegacyEngine worker, LinkedHashMap<String, VoiceEntry> voiceOrder) {
        this.path = engine;
        this.worker = worker;
        this.voices = voiceOrder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompatState)) {
            return false;
        }
        CompatState other = (CompatState) obj;
        return path.equals(other.path) && worker.equals(other.worker) && this.voices.equals(other.voices);
    }

    public final int hashCode() {
        // Hash folds path, then worker, then voices with a factor of 31 at each step, i.e.
        // (path*31 + worker)*31 + voices, which matches the fields that equals compares.
        return voices.hashCode() + ((worker.hashCode() + (path.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "CompatState(path=" + path + ", worker=" + worker + ", voices=" + voices + ")";
    }
}
