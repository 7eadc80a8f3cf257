/*
 * Back-button handler for the voice settings screens. It checks page and selection states in a
 * fixed priority order and acts only on the first one that is active. Some branches simply close a
 * page or clear an id. Others close a page and open the one it returns to, and may set
 * `moreOptionsRouteRequest` so the more-options page can go to a given entry. If nothing is
 * active, no state changes. All eighteen states are shared Compose states owned by the caller.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import app.functions.Clock;

public final class NavigateOptionsAction implements Clock {
    public final MutableState aboutPage;
    public final MutableState moreOptionsPage;
    /**
     * Receives a route String such as "more-about", or null to clear a pending route.
     */
    public final MutableState moreOptionsRouteRequest;
    public final MutableState pendingId;
    public final MutableState editingId;
    public final MutableState selectedId;
    public final MutableState languageMenuPage;
    public final MutableState customDictPage;
    public final MutableState voiceMenuPage;
    public final MutableState dictEditPage;
    /**
     * Receives a fresh UserDictionaryDraft when backing out of the custom dictionary page.
     */
    public final MutableState dictDraft;
    public final MutableState pronunciationPage;
    public final MutableState defaultVoicePage;
    public final MutableState defaultVoiceLoading;
    public final MutableState shouldResetDefaultVoice;
    /**
     * Decides whether closing the pronunciation, language detection or diagnostics page goes back
     * to the more-options page.
     */
    public final MutableState returnToMoreOptions;
    public final MutableState languageDetectionPage;
    public final MutableState diagnosticsPage;

    public NavigateOptionsAction(
            MutableState aboutPage,
            MutableState moreOptionsPage,
            MutableState moreOptionsRouteRequest,
            MutableState pendingId,
            MutableState editingId,
            MutableState selectedId,
            MutableState languageMenuPage,
            MutableState customDictPage,
            MutableState voiceMenuPage,
            MutableState dictEditPage,
            MutableState dictDraft,
            MutableState pronunciationPage,
            MutableState defaultVoicePage,
            MutableState defaultVoiceLoading,
            MutableState shouldResetDefaultVoice,
            MutableState returnToMoreOptions,
            MutableState languageDetectionPage,
            MutableState diagnosticsPage) {
        this.aboutPage = aboutPage;
        this.moreOptionsPage = moreOptionsPage;
        this.moreOptionsRouteRequest = moreOptionsRouteRequest;
        this.pendingId = pendingId;
        this.editingId = editingId;
        this.selectedId = selectedId;
        this.languageMenuPage = languageMenuPage;
        this.customDictPage = customDictPage;
        this.voiceMenuPage = voiceMenuPage;
        this.dictEditPage = dictEditPage;
        this.dictDraft = dictDraft;
        this.pronunciationPage = pronunciationPage;
        this.defaultVoicePage = defaultVoicePage;
        this.defaultVoiceLoading = defaultVoiceLoading;
        this.shouldResetDefaultVoice = shouldResetDefaultVoice;
        this.returnToMoreOptions = returnToMoreOptions;
        this.languageDetectionPage = languageDetectionPage;
        this.diagnosticsPage = diagnosticsPage;
    }

    // Back navigation: closes the innermost open page or dialog
    @Override
    public final Object run() {
        // The Boolean states are unboxed directly, so each must hold a non-null Boolean; the id
        // states must hold a String or null.
        if (((Boolean) this.aboutPage.getValue()).booleanValue()) {
            this.aboutPage.setValue(false);
            this.moreOptionsPage.setValue(true);
            this.moreOptionsRouteRequest.setValue("more-about");
        } else if (((Boolean) this.moreOptionsPage.getValue()).booleanValue()) {
            this.moreOptionsPage.setValue(false);
        } else if ((String) this.pendingId.getValue() != null) {
            this.pendingId.setValue(null);
        } else if ((String) this.editingId.getValue() != null) {
            this.editingId.setValue(null);
        } else if ((String) this.selectedId.getValue() != null) {
            this.selectedId.setValue(null);
        } else if (VoiceSettingsScreensKt.isLanguageSelectionOn(this.languageMenuPage)) {
            this.languageMenuPage.setValue(false);
            VoiceSettingsScreensKt.setDictionaryOn(this.customDictPage, true);
        } else if (VoiceSettingsScreensKt.isVoiceSelectionOn(this.voiceMenuPage)) {
            this.voiceMenuPage.setValue(false);
            VoiceSettingsScreensKt.setDictionaryOn(this.customDictPage, true);
        } else if (VoiceSettingsScreensKt.isCustomDictOn(this.customDictPage)) {
            this.customDictPage.setValue(false);
            this.dictEditPage.setValue(true);
            this.dictDraft.setValue(new UserDictionaryDraft());
        } else if (((Boolean) this.dictEditPage.getValue()).booleanValue()) {
            this.dictEditPage.setValue(false);
            this.pronunciationPage.setValue(true);
        } else if (VoiceSettingsScreensKt.isDefaultsOn(this.defaultVoicePage)) {
            this.defaultVoicePage.setValue(false);
            this.moreOptionsPage.setValue(true);
            this.defaultVoiceLoading.setValue(true);
        } else if (((Boolean) this.shouldResetDefaultVoice.getValue()).booleanValue()) {
            this.shouldResetDefaultVoice.setValue(false);
        } else if (((Boolean) this.pronunciationPage.getValue()).booleanValue()) {
            this.pronunciationPage.setValue(false);
            // The return flag is consumed when used, so a later close of the same page without it
            // clears the route instead.
            if (((Boolean) this.returnToMoreOptions.getValue()).booleanValue()) {
                this.returnToMoreOptions.setValue(false);
                this.moreOptionsPage.setValue(true);
                this.moreOptionsRouteRequest.setValue("more-pronunciation");
            } else {
                this.moreOptionsRouteRequest.setValue(null);
            }
        } else if (((Boolean) this.languageDetectionPage.getValue()).booleanValue()) {
            this.languageDetectionPage.setValue(false);
            if (((Boolean) this.returnToMoreOptions.getValue()).booleanValue()) {
                this.returnToMoreOptions.setValue(false);
                this.moreOptionsPage.setValue(true);
                this.moreOptionsRouteRequest.setValue("more-language-detection");
            } else {
                this.moreOptionsRouteRequest.setValue(null);
            }
        } else if (VoiceSettingsScreensKt.isDiagnosticsOn(this.diagnosticsPage)) {
            this.diagnosticsPage.setValue(false);
            if (((Boolean) this.returnToMoreOptions.getValue()).booleanValue()) {
                this.returnToMoreOptions.setValue(false);
                this.moreOptionsPage.setValue(true);
                this.moreOptionsRouteRequest.setValue("more-diagnostics");
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
