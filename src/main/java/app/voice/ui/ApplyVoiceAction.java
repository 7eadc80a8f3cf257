/*
 * Applies one voice as the voice for its language and then tells the user about it. `run` saves
 * `voiceEntry` through `VoiceSettings.setVoiceForLanguage`, adds one to `refreshCounter`, and
 * passes a Chinese confirmation message to `onMessage`.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.functions.Clock;
import tts.vocalizer.voice.VoiceEntry;
import app.voice2.VoiceSettings;
import voiceimport.Counter;

public final class ApplyVoiceAction implements Clock {
    public final VoiceSettings voiceSettings;
    public final VoiceEntry voiceEntry;
    public final Function1 onMessage;
    public final Counter refreshCounter;

    public ApplyVoiceAction(VoiceSettings voiceSettings, VoiceEntry voiceEntry, Function1 onMessage, Counter refreshCounter) {
        this.voiceSettings = voiceSettings;
        this.voiceEntry = voiceEntry;
        this.onMessage = onMessage;
        this.refreshCounter = refreshCounter;
    }

    @Override
    public final Object run() {
        // The voice is saved before the counter changes, so the bump only happens once the new
        // voice is stored.
        this.voiceSettings.setVoiceForLanguage(this.voiceEntry);
        // This is a read-then-write of the counter, so it raises the value by exactly one per
        // call; for example, 4 becomes 5.
        this.refreshCounter.set(this.refreshCounter.get() + 1);
        // The message is built from the voice's display name and the language name looked up from
        // `lang3`. `onMessage` gets a plain String, which it must accept.
        this.onMessage.invoke("已将" + VoiceSettingsScreensKt.voiceDisplayName(this.voiceEntry) + "设为" + VoiceSettingsScreensKt.getLanguageName(this.voiceEntry.lang3) + "发音人");
        return kotlin.Unit.INSTANCE;
    }
}
