/*
 * Adds a language to the saved set of detection languages, then closes the language dialog and
 * selects that language. The existing list comes from VoiceSettings for the voice map's keys.
 * Every code is normalized so that equal codes merge in the set, the set is saved, and a shared
 * refresh counter is raised by one.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;

import app.functions.Clock;
import app.voice.CollectionOps;
import app.voice.CollectionUtils;
import app.voice2.VoiceSettings;
import voiceimport.Counter;

public final class SaveVoicesAction implements Clock {
    public final VoiceSettings voiceSettings;
    public final SortedMap voiceMap;
    public final String languageCode;
    public final Counter refreshCounter;
    public final MutableState dialogState;
    public final MutableState selectedLanguage;

    public SaveVoicesAction(VoiceSettings voiceSettings, SortedMap voiceMap, String languageCode, Counter refreshCounter, MutableState dialogState, MutableState selectedLanguage) {
        this.voiceSettings = voiceSettings;
        this.voiceMap = voiceMap;
        this.languageCode = languageCode;
        this.refreshCounter = refreshCounter;
        this.dialogState = dialogState;
        this.selectedLanguage = selectedLanguage;
    }

    @Override
    public final Object run() {
        VoiceSettings voiceSettings = this.voiceSettings;
        // Only the key set of `voiceMap` is used; the map's values are not read here.
        Iterable<String> detectionLanguages = (Iterable<String>) voiceSettings.getDetectionLanguages(this.voiceMap.keySet());
        // The estimated size of the source is used only as the initial capacity.
        ArrayList linkedHashSet = new ArrayList(CollectionUtils.estimatedSize(detectionLanguages));
        for (String value : detectionLanguages) {
            linkedHashSet.add(VoiceSettingsScreensKt.normalizeLanguageCode(value));
        }
        // Turning the list into a set merges codes that normalize to the same value, so a language
        // already present is not added twice.
        Set set = CollectionOps.toSet(linkedHashSet);
        // The new code is normalized the same way as the existing ones; if it matches one of them,
        // the set size stays the same.
        set.add(VoiceSettingsScreensKt.normalizeLanguageCode(this.languageCode));
        voiceSettings.setDetectionLanguages(set);
        // Raises the counter by one through `setSliderValue`, for example from 7 to 8.
        VoiceSettingsScreensKt.setSliderValue(this.refreshCounter, this.refreshCounter.get() + 1);
        this.dialogState.setValue(false);
        // The selection gets the raw `languageCode`, not the normalized form stored in the
        // settings.
        this.selectedLanguage.setValue(this.languageCode);
        return kotlin.Unit.INSTANCE;
    }
}
