/*
 * Change handler for one of three voice tuning sliders. On `invoke`, it stores the new int in its
 * own counter and saves all three values for the voice through `saveVoiceTuningValues`. `mode`
 * decides where the changed counter sits among the three counter arguments, and the two sibling
 * counters fill the other positions in order.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.voice2.TtsSettings;
import app.voice2.VoiceSettings;
import tts.vocalizer.voice.VoiceEntry;
import voiceimport.Counter;

public final class MetricCallback implements Function1 {
    public final int mode;
    /**
     * The counter this handler writes; the siblings are only read so the save gets a full set of
     * three values.
     */
    public final Counter selected;
    public final VoiceSettings voiceSettings;
    public final VoiceEntry voiceEntry;
    public final TtsSettings settings;
    public final Counter firstSibling;
    public final Counter secondSibling;

    public MetricCallback(Counter selected, VoiceSettings voiceSettings, VoiceEntry voiceEntry, TtsSettings settings, Counter firstSibling, Counter secondSibling, int mode) {
        this.mode = mode;
        this.selected = selected;
        this.voiceSettings = voiceSettings;
        this.voiceEntry = voiceEntry;
        this.settings = settings;
        this.firstSibling = firstSibling;
        this.secondSibling = secondSibling;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be an Integer. For example, mode 1 given 42 sets `selected` to 42 and
        // saves (firstSibling, selected, secondSibling).
        return switch (this.mode) {
            case 0 -> {
                int value = ((Integer) obj).intValue();
                this.selected.set(value);
                // Mode 0 puts the changed counter in the first position.
                VoiceSettingsScreensKt.saveVoiceTuningValues(this.voiceSettings, this.voiceEntry, this.settings, this.selected, this.firstSibling, this.secondSibling);
                yield kotlin.Unit.INSTANCE;
            }
            case 1 -> {
                int value = ((Integer) obj).intValue();
                this.selected.set(value);
                VoiceSettingsScreensKt.saveVoiceTuningValues(this.voiceSettings, this.voiceEntry, this.settings, this.firstSibling, this.selected, this.secondSibling);
                yield kotlin.Unit.INSTANCE;
            }
            // Every mode other than 0 and 1 puts the changed counter in the third position.
            default -> {
                int value = ((Integer) obj).intValue();
                this.selected.set(value);
                VoiceSettingsScreensKt.saveVoiceTuningValues(this.voiceSettings, this.voiceEntry, this.settings, this.firstSibling, this.secondSibling, this.selected);
                yield kotlin.Unit.INSTANCE;
            }
        };
    }
}
