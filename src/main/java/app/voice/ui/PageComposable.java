/*
 * Composes one settings page as a lazy column whose items come from a VoiceListContent built from
 * the values this object captured. invoke either skips, when the composer allows it, or builds a
 * modifier carrying a test tag and semantics derived from the page title. It then remembers two
 * values in separate replace groups: the semantics lambda, keyed on the title, and the list
 * content, keyed on most captured fields. Both remembered values are reused across recompositions
 * until a key changes, and the column is emitted with whichever content is remembered.
 */
package app.voice.ui;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import activity.ResultLauncher;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.platform.TestTagKt;
import kotlin.Unit;
import callbacks.TextLambda;
import app.voice2.VoiceSettings;
import functions.BinaryFunction;
import helpers.Common;
import kotlin.jvm.functions.Function1;
import layout.Arrangements;
import layout.Insets;
import layout.SpacedArrangement;
import layout.VerticalArrangement;
import modifier.UiModifier;
import voiceimport.Counter;
import runtime.MutableValue;
import runtime.Sentinels;
import runtime.UiComposer;
import semantics.SemanticsModifiers;
import tts.vocalizer.VocalizerApp;
import tts.vocalizer.voice.VoiceEntry;

public final class PageComposable implements BinaryFunction {
    /**
     * contentPadding, pageKey and pageTitle only shape the column's modifier. They are the only
     * fields not handed to VoiceListContent.
     */
    public final Insets contentPadding;
    public final String pageKey;
    /**
     * pageTitle is the sole key of the semantics group and is compared by equality.
     */
    public final String pageTitle;
    /**
     * Every field from selectedVoice through permissionLauncher is compared against the previous
     * composition in invoke, and a change to any of them rebuilds the list content.
     */
    public final VoiceEntry selectedVoice;
    public final VoiceSettings voiceSettings;
    public final Function1 onVoiceSelected;
    public final SpeechPreviewer speechPreviewer;
    /**
     * MutableValue fields, the strings, the two VoiceEntry fields and onVoiceSelected go through
     * changed, which compares by equality.
     */
    public final MutableValue previewTextState;
    public final MutableValue speechRateState;
    public final MutableValue pitchState;
    public final MutableValue volumeState;
    public final MutableValue editingParamsState;
    public final MutableValue deleteDialogState;
    public final MutableValue downloadDialogState;
    public final MutableValue pendingVoiceState;
    public final SettingsStore pageModel;
    public final String languageCode;
    public final VoiceEntry defaultVoice;
    /**
     * Lists, maps, the set, and the app, activity, launchers, pageModel, voiceSettings and
     * speechPreviewer are checked with changedInstance, which compares by reference. A new
     * collection with equal contents therefore still counts as a change.
     */
    public final List installedVoices;
    public final MutableValue installedLoadingState;
    public final MutableValue downloadableLoadingState;
    public final List downloadableVoices;
    public final List addedLanguages;
    public final MutableValue languagePickerState;
    public final VocalizerApp app;
    public final MutableValue removeLanguageState;
    public final MutableValue permissionState;
    public final List availableLanguages;
    public final List unaddedLanguages;
    public final MutableValue exportLogState;
    public final MutableValue shareLogState;
    public final List logEntries;
    public final MutableValue detectionModelState;
    public final MutableValue modelDownloadState;
    public final List detectionLanguages;
    /**
     * detectionEnabled and modelInstalled are compared with changedFlag, the boolean form of the
     * check.
     */
    public final boolean detectionEnabled;
    public final boolean modelInstalled;
    public final String modelName;
    public final Set enabledLanguages;
    public final List languageOptions;
    public final List dictionaryEntries;
    public final String statusMessage;
    public final MutableValue statusState;
    public final List voiceGroups;
    public final SortedMap voicesByLanguage;
    public final Map downloadProgress;
    public final MutableValue retryState;
    public final MutableValue errorState;
    public final Activity activity;
    public final ResultLauncher exportLauncher;
    public final List exportFormats;
    public final MutableValue shareState;
    public final MutableValue importState;
    public final ResultLauncher importLauncher;
    public final ResultLauncher permissionLauncher;
    /**
     * expandedState through sheetState are not part of the change check. They are read only when
     * the content is rebuilt for another reason, so replacing one of them alone keeps the
     * remembered VoiceListContent with the older reference.
     */
    public final MutableValue expandedState;
    public final MutableValue previewPlayingState;
    public final MutableValue resetState;
    public final Counter selectedTab;
    public final Counter downloadCount;
    public final Map pendingDownloads;
    public final MutableValue searchQueryState;
    public final MutableValue filterState;
    public final MutableValue confirmState;
    public final MutableValue sheetState;

    /**
     * Stores every argument as given, without checks. Nothing is computed until invoke runs.
     */
    public PageComposable(Insets contentPadding, String pageKey, String pageTitle, VoiceEntry selectedVoice,
            VoiceSettings voiceSettings, Function1 onVoiceSelected, SpeechPreviewer speechPreviewer,
            MutableValue previewTextState, MutableValue speechRateState, MutableValue pitchState,
            MutableValue volumeState, MutableValue editingParamsState, MutableValue deleteDialogState,
            MutableValue downloadDialogState, MutableValue pendingVoiceState, SettingsStore pageModel,
            String languageCode, VoiceEntry defaultVoice, List installedVoices, MutableValue installedLoadingState,
            MutableValue downloadableLoadingState, List downloadableVoices, List addedLanguages,
            MutableValue languagePickerState, VocalizerApp app, MutableValue removeLanguageState,
            MutableValue permissionState, List availableLanguages, List unaddedLanguages,
            MutableValue exportLogState, MutableValue shareLogState, List logEntries,
            MutableValue detectionModelState, MutableValue modelDownloadState, List detectionLanguages,
            boolean detectionEnabled, boolean modelInstalled, String modelName, Set enabledLanguages,
            List languageOptions, List dictionaryEntries, String statusMessage, MutableValue statusState,
            List voiceGroups, SortedMap voicesByLanguage, Map downloadProgress, MutableValue retryState,
            MutableValue errorState, Activity activity, ResultLauncher exportLauncher, List exportFormats,
            MutableValue shareState, MutableValue importState, ResultLauncher importLauncher,
            ResultLauncher permissionLauncher, MutableValue expandedState, MutableValue previewPlayingState,
            MutableValue resetState, Counter selectedTab, Counter downloadCount, Map pendingDownloads,
            MutableValue searchQueryState, MutableValue filterState, MutableValue confirmState,
            MutableValue sheetState) {
        this.contentPadding = contentPadding;
        this.pageKey = pageKey;
        this.pageTitle = pageTitle;
        this.selectedVoice = selectedVoice;
        this.voiceSettings = voiceSettings;
        this.onVoiceSelected = onVoiceSelected;
        this.speechPreviewer = speechPreviewer;
        this.previewTextState = previewTextState;
        this.speechRateState = speechRateState;
        this.pitchState = pitchState;
        this.volumeState = volumeState;
        this.editingParamsState = editingParamsState;
        this.deleteDialogState = deleteDialogState;
        this.downloadDialogState = downloadDialogState;
        this.pendingVoiceState = pendingVoiceState;
        this.pageModel = pageModel;
        this.languageCode = languageCode;
        this.defaultVoice = defaultVoice;
        this.installedVoices = installedVoices;
        this.installedLoadingState = installedLoadingState;
        this.downloadableLoadingState = downloadableLoadingState;
        this.downloadableVoices = downloadableVoices;
        this.addedLanguages = addedLanguages;
        this.languagePickerState = languagePickerState;
        this.app = app;
        this.removeLanguageState = removeLanguageState;
        this.permissionState = permissionState;
        this.availableLanguages = availableLanguages;
        this.unaddedLanguages = unaddedLanguages;
        this.exportLogState = exportLogState;
        this.shareLogState = shareLogState;
        this.logEntries = logEntries;
        this.detectionModelState = detectionModelState;
        this.modelDownloadState = modelDownloadState;
        this.detectionLanguages = detectionLanguages;
        this.detectionEnabled = detectionEnabled;
        this.modelInstalled = modelInstalled;
        this.modelName = modelName;
        this.enabledLanguages = enabledLanguages;
        this.languageOptions = languageOptions;
        this.dictionaryEntries = dictionaryEntries;
        this.statusMessage = statusMessage;
        this.statusState = statusState;
        this.voiceGroups = voiceGroups;
        this.voicesByLanguage = voicesByLanguage;
        this.downloadProgress = downloadProgress;
        this.retryState = retryState;
        this.errorState = errorState;
        this.activity = activity;
        this.exportLauncher = exportLauncher;
        this.exportFormats = exportFormats;
        this.shareState = shareState;
        this.importState = importState;
        this.importLauncher = importLauncher;
        this.permissionLauncher = permissionLauncher;
        this.expandedState = expandedState;
        this.previewPlayingState = previewPlayingState;
        this.resetState = resetState;
        this.selectedTab = selectedTab;
        this.downloadCount = downloadCount;
        this.pendingDownloads = pendingDownloads;
        this.searchQueryState = searchQueryState;
        this.filterState = filterState;
        this.confirmState = confirmState;
        this.sheetState = sheetState;
    }

    /**
     * o is the composer and o1 the changed flags as a Number. The result is always
     * Unit.INSTANCE, whichever branch runs.
     */
    @Override
    public final Object invoke(Object o, Object o1) {
        UiComposer composer = (UiComposer) o;
        // The low two bits of the flags choose the skip test. With o1 = 2, 2 & 3 is 2, and the
        // whole body is skipped if the composer is skipping. With o1 = 3 or 0, the body always
        // runs.
        if ((((Number) o1).intValue() & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The test tag is the text page: followed by pageKey, so a pageKey of voices gives
            // page:voices.
            androidx.compose.ui.Modifier pageModifier = TestTagKt.testTag(androidx.compose.foundation.layout.b_2.g(androidx.compose.foundation.layout.b_2.d(androidx.compose.foundation.layout.c_2.b,
                    contentPadding), 16, 0.0F, 2), "page:" + pageKey);
            // Each startReplaceGroup is closed by endGroup(false) before the next opens. The
            // remembered values live inside these groups, so moving a rememberedValue call out of
            // its group would read a different slot.
            composer.startReplaceGroup(5004770);
            String pageTitle = this.pageTitle;
            boolean titleChanged = composer.changed(pageTitle);
            // On first composition rememberedValue returns Sentinels.EMPTY, which forces the
            // semantics lambda to be created. Afterwards it is rebuilt only when pageTitle differs
            // from the last composition.
            Object semanticsBlock = composer.rememberedValue();
            Object empty = Sentinels.EMPTY;
            if (titleChanged || semanticsBlock == empty) {
                semanticsBlock = new TextLambda(pageTitle, 1);
                // Remembering the lambda lets an unchanged title hand the semantics modifier the
                // very same block object on each recomposition.
                composer.updateRememberedValue(semanticsBlock);
            }
            Function1 semanticsProperties = (Function1) semanticsBlock;
            composer.endGroup(false);
            // listModifier, not pageModifier, reaches the column, so the tag, the padding and the
            // semantics all apply to it.
            UiModifier listModifier = SemanticsModifiers.semantics(pageModifier, false, semanticsProperties);
            VerticalArrangement top = Arrangements.TOP;
            // A SpacedArrangement of 12 is created on each run and passed to the column as its
            // arrangement.
            SpacedArrangement spacing = new SpacedArrangement(12);
            composer.startReplaceGroup(-1224400529);
            // The list content is rebuilt only when one of the captured values changed
            boolean voiceChanged = composer.changed(this.selectedVoice);
            VoiceSettings voiceSettings = this.voiceSettings;
            // The checks are joined with the non-short-circuit |, so every changed and
            // changedInstance call runs on each composition. In Compose each such call reads and
            // updates its own slot, and a short-circuit || would skip some of them and misalign
            // the stored values for the next run.
            boolean invalid = voiceChanged | composer.changedInstance(voiceSettings) | composer.changed(this.onVoiceSelected)
                    | composer.changedInstance(this.speechPreviewer);
            MutableValue previewTextState = this.previewTextState;
            invalid = invalid | composer.changed(previewTextState);
            MutableValue speechRateState = this.speechRateState;
            invalid = invalid | composer.changed(speechRateState) | composer.changed(this.pitchState)
                    | composer.changed(this.volumeState);
            MutableValue editingParamsState = this.editingParamsState;
            invalid = invalid | composer.changed(editingParamsState);
            MutableValue deleteDialogState = this.deleteDialogState;
            invalid = invalid | composer.changed(deleteDialogState) | composer.changed(this.downloadDialogState);
            MutableValue pendingVoiceState = this.pendingVoiceState;
            invalid = invalid | composer.changed(pendingVoiceState) | composer.changedInstance(this.pageModel)
                    | composer.changed(this.languageCode) | composer.changed(this.defaultVoice)
                    | composer.changedInstance(this.installedVoices);
            MutableValue installedLoadingState = this.installedLoadingState;
            invalid = invalid | composer.changed(installedLoadingState);
            MutableValue downloadableLoadingState = this.downloadableLoadingState;
            invalid = invalid | composer.changed(downloadableLoadingState) | composer.changedInstance(this.downloadableVoices)
                    | composer.changedInstance(this.addedLanguages);
            MutableValue languagePickerState = this.languagePickerState;
            invalid = invalid | composer.changed(languagePickerState);
            // The operand order is swapped here and on the permission line, which makes no
            // difference because every operand is evaluated before the OR.
            invalid = composer.changedInstance(this.app) | invalid;
            MutableValue removeLanguageState = this.removeLanguageState;
            invalid = invalid | composer.changed(removeLanguageState);
            invalid = composer.changed(this.permissionState) | invalid | composer.changedInstance(this.availableLanguages)
                    | composer.changedInstance(this.unaddedLanguages) | composer.changed(this.exportLogState);
            MutableValue shareLogState = this.shareLogState;
            invalid = invalid | composer.changed(shareLogState) | composer.changedInstance(this.logEntries)
                    | composer.changed(this.detectionModelState) | composer.changed(this.modelDownloadState)
                    | composer.changedInstance(this.detectionLanguages) | composer.changedFlag(this.detectionEnabled)
                    | composer.changedFlag(this.modelInstalled);
            String modelName = this.modelName;
            invalid = invalid | composer.changed(modelName);
            Set enabledLanguages = this.enabledLanguages;
            invalid = invalid | composer.changedInstance(enabledLanguages);
            List languageOptions = this.languageOptions;
            invalid = invalid | composer.changedInstance(languageOptions);
            List dictionaryEntries = this.dictionaryEntries;
            invalid = invalid | composer.changedInstance(dictionaryEntries);
            String statusMessage = this.statusMessage;
            invalid = invalid | composer.changed(statusMessage);
            MutableValue statusState = this.statusState;
            invalid = invalid | composer.changed(statusState) | composer.changedInstance(this.voiceGroups)
                    | composer.changedInstance(this.voicesByLanguage) | composer.changedInstance(this.downloadProgress)
                    | composer.changed(this.retryState);
            MutableValue errorState = this.errorState;
            invalid = invalid | composer.changed(errorState);
            Activity activity = this.activity;
            invalid = invalid | composer.changedInstance(activity) | composer.changedInstance(this.exportLauncher)
                    | composer.changedInstance(this.exportFormats);
            MutableValue shareState = this.shareState;
            invalid = invalid | composer.changed(shareState);
            MutableValue importState = this.importState;
            invalid = invalid | composer.changed(importState) | composer.changedInstance(this.importLauncher)
                    | composer.changedInstance(this.permissionLauncher);
            // contentBlock is the value remembered in this group last time, or Sentinels.EMPTY on
            // the first composition.
            Object contentBlock = composer.rememberedValue();
            // If only statusMessage changed, invalid is true and a new VoiceListContent replaces
            // the old one. If only searchQueryState was swapped, invalid stays false and the old
            // block, holding the old state, is reused.
            if (invalid || contentBlock == empty) {
                // The untracked fields are first read here, inside the rebuild branch, so their
                // values are fixed at rebuild time.
                MutableValue expandedState = this.expandedState;
                MutableValue searchQueryState = this.searchQueryState;
                MutableValue filterState = this.filterState;
                MutableValue confirmState = this.confirmState;
                MutableValue sheetState = this.sheetState;
                VoiceEntry selectedVoice = this.selectedVoice;
                String languageCode = this.languageCode;
                List installedVoices = this.installedVoices;
                List downloadableVoices = this.downloadableVoices;
                List addedLanguages = this.addedLanguages;
                List availableLanguages = this.availableLanguages;
                List unaddedLanguages = this.unaddedLanguages;
                List voiceGroups = this.voiceGroups;
                List exportFormats = this.exportFormats;
                Function1 onVoiceSelected = this.onVoiceSelected;
                SpeechPreviewer speechPreviewer = this.speechPreviewer;
                MutableValue pitchState = this.pitchState;
                MutableValue previewPlayingState = this.previewPlayingState;
                MutableValue volumeState = this.volumeState;
                MutableValue resetState = this.resetState;
                MutableValue downloadDialogState = this.downloadDialogState;
                SettingsStore pageModel = this.pageModel;
                Counter selectedTab = this.selectedTab;
                VoiceEntry defaultVoice = this.defaultVoice;
                Counter downloadCount = this.downloadCount;
                Map pendingDownloads = this.pendingDownloads;
                VocalizerApp app = this.app;
                MutableValue permissionState = this.permissionState;
                MutableValue exportLogState = this.exportLogState;
                List logEntries = this.logEntries;
                MutableValue detectionModelState = this.detectionModelState;
                MutableValue modelDownloadState = this.modelDownloadState;
                List detectionLanguages = this.detectionLanguages;
                boolean detectionEnabled = this.detectionEnabled;
                boolean modelInstalled = this.modelInstalled;
                SortedMap voicesByLanguage = this.voicesByLanguage;
                Map downloadProgress = this.downloadProgress;
                MutableValue retryState = this.retryState;
                ResultLauncher exportLauncher = this.exportLauncher;
                ResultLauncher importLauncher = this.importLauncher;
                ResultLauncher permissionLauncher = this.permissionLauncher;
                // The argument order must match VoiceListContent's constructor exactly. Many
                // neighbouring parameters share the type MutableValue or List, so a swapped pair
                // still compiles. The states and the callback that VoiceListContent types by their
                // values (MutableState<Boolean>, (Any?) -> Any?) are passed raw.
                VoiceListContent content = new VoiceListContent(selectedVoice, languageCode, installedVoices,
                        downloadableVoices, addedLanguages, availableLanguages, unaddedLanguages, voiceGroups,
                        exportFormats, voiceSettings, (Function1) onVoiceSelected, speechPreviewer, (MutableState) previewTextState,
                        speechRateState, expandedState, (MutableState) pitchState, previewPlayingState, volumeState,
                        (MutableState) editingParamsState, resetState, (MutableState) deleteDialogState, (MutableState) downloadDialogState, (MutableState) pendingVoiceState,
                        pageModel, selectedTab, defaultVoice, installedLoadingState, downloadableLoadingState,
                        downloadCount, (MutableState) languagePickerState, pendingDownloads, app, searchQueryState,
                        (MutableState) removeLanguageState, (MutableState) permissionState, filterState, (MutableState) exportLogState, shareLogState, logEntries,
                        (MutableState) detectionModelState, (MutableState) modelDownloadState, detectionLanguages, detectionEnabled, modelInstalled,
                        modelName, enabledLanguages, languageOptions, dictionaryEntries, statusMessage, (MutableState) statusState,
                        voicesByLanguage, downloadProgress, retryState, confirmState, errorState, activity,
                        exportLauncher, shareState, importState, (MutableState) sheetState, importLauncher, permissionLauncher);
                // The new content is stored before use, so the next composition compares against
                // it and reuses it while no key changes.
                composer.updateRememberedValue(content);
                contentBlock = content;
            }
            // endGroup closes the content group before lazyColumn runs, so the column's own groups
            // are not nested inside it.
            Function1 listContent = (Function1) contentBlock;
            composer.endGroup(false);
            // The column gets the remembered content, whether fresh or reused, with listModifier
            // and the spacing; 24576 is passed as given in the flags position.
            Common.lazyColumn(listModifier, null, null, spacing, null, null, false, listContent, composer, 24576);
        }
        return Unit.INSTANCE;
    }
}
