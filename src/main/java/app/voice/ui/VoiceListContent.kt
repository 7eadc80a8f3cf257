/*
 * Fills the lazy list for the voice screen from a large set of values and UI states captured at
 * construction. invoke walks one if/else chain, so only the first matching condition adds its
 * rows, starting with a selected voice and ending in a fallback block. List-backed sections emit a
 * header, then either an empty placeholder or one item per element with a key function and a
 * content-type function. A footer row is added after whichever branch ran.
 */
package app.voice.ui

import android.app.Activity
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import P.composableLambdaInstance
import P.item
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import app.voice2.VoiceCatalogSnapshot
import app.voice2.VoiceCatalogVoice
import java.util.SortedMap
import keys.EntryKey
import layout.IndexedKey
import app.voice2.VoiceSettings
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

/**
 * Everything the list can show is passed in up front; invoke reads the states' current values on
 * each call, so which branch runs follows those states.
 */
class VoiceListContent(
    val selectedVoice: VoiceEntry?,
    val filterQuery: String?,
    val installedVoices: List<*>,
    val downloadableVoices: List<*>,
    val pendingDownloads: List<*>,
    val languages: List<*>,
    val voices: List<*>,
    val favoriteVoices: List<*>,
    val recentVoices: List<*>,
    val voiceStore: VoiceSettings,
    val onVoiceSelected: (Any?) -> Any?,
    val onVoiceAction: SpeechPreviewer,
    val isRefreshing: MutableState<Boolean>,
    val isBannerVisible: MutableState<*>,
    val languageState: MutableState<*>,
    val isBusy: MutableState<Boolean>,
    val isMuted: MutableState<*>,
    val speechRate: MutableState<*>,
    val volumeState: MutableState<Boolean>,
    val sampleRateState: MutableState<*>,
    val isDirty: MutableState<Boolean>,
    val isLocked: MutableState<Boolean>,
    val isDisabled: MutableState<Boolean>,
    val downloadController: SettingsStore,
    val listState: State<*>,
    val currentVoice: VoiceEntry?,
    val playingState: MutableState<*>,
    val pausedState: MutableState<*>,
    val scrollState: State<*>,
    val downloadProgress: MutableState<List<*>>,
    val colorScheme: Map<*, *>,
    val vocalizerApp: VocalizerApp,
    val selectedState: MutableState<*>,
    val showLanguageList: MutableState<Boolean>,
    val entriesState: MutableState<List<*>>,
    val languageFilter: MutableState<*>,
    val voiceFilter: MutableState<Boolean>,
    val speakingState: MutableState<*>,
    val categories: List<*>,
    val errorState: MutableState<Boolean>,
    val voiceSelectionState: MutableState<Boolean>,
    val filters: List<*>,
    val isCompact: Boolean,
    val isTablet: Boolean,
    val title: String?,
    val selectedIds: Set<*>,
    val sections: List<*>,
    val items: List<*>,
    val footer: String?,
    val autoPlayEnabled: MutableState<Boolean>,
    val sortedVoices: SortedMap<*, *>,
    val labels: Map<*, *>,
    val sortState: MutableState<*>,
    val lastSpoken: MutableState<*>,
    val listScrollState: MutableState<*>,
    val activity: Activity,
    val launcher: ActivityResultLauncher<*>,
    val downloadState: MutableState<*>,
    val installState: MutableState<*>,
    val isFirstRun: MutableState<Boolean>,
    val onInstall: ActivityResultLauncher<*>,
    val onUninstall: ActivityResultLauncher<*>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {
        // A selected voice wins over every other state: only its single item and the footer are
        // shown.
        if (selectedVoice != null) {
            val lambdaA: P.a_2 = composableLambdaInstance(-1821070043, true, VoiceListComposable(selectedVoice, voiceStore, onVoiceSelected, onVoiceAction, 2))
            lazyListScope.item(content = lambdaA)
        } else if (isRefreshing.value) {
            // The refresh branch lists six fixed rows; rows built from the same class differ only
            // in the state passed and the trailing int.
            lazyListScope.item(content = composableLambdaInstance(744148302, true, DictionaryImportItem(isBannerVisible as MutableState<Any?>, languageState as MutableState<Any?>, 0)))
            lazyListScope.item(content = composableLambdaInstance(-800713851, true, GeneralSettingsItem(isRefreshing as MutableState<Int>, isBusy as MutableState<Int>, isMuted as MutableState<String?>, 0)))
            lazyListScope.item(content = composableLambdaInstance(424951942, true, MoreSettingsItem(speechRate as MutableState<Boolean>, isRefreshing, volumeState, sampleRateState as MutableState<String?>, 0)))
            lazyListScope.item(content = composableLambdaInstance(1650617735, true, MoreSettingsItem(speechRate as MutableState<Boolean>, isRefreshing, isDirty, sampleRateState as MutableState<String?>, 1)))
            lazyListScope.item(content = composableLambdaInstance(-1418683768, true, MoreSettingsItem(speechRate as MutableState<Boolean>, isRefreshing, isLocked, sampleRateState as MutableState<String?>, 2)))
            lazyListScope.item(content = composableLambdaInstance(-193017975, true, GeneralSettingsItem(isRefreshing as MutableState<Int>, isDisabled as MutableState<Int>, sampleRateState as MutableState<String?>, 1)))
        } else if (isDefaultsOn(isBusy)) {
            lazyListScope.item(content = composableLambdaInstance(502450989, true, SettingsListItem(2, downloadController)))
            lazyListScope.item(content = composableLambdaInstance(-1042411164, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 5)))
            // The busy branch ends with a fixed singleton row after its two settings rows.
            lazyListScope.item(content = ComposableSingletons.busyContent)
        } else if (isDisabled.value) {
            lazyListScope.item(content = ComposableSingletons.disabledContent)
        } else if (filterQuery != null) {
            // The header row here uses currentVoice, because selectedVoice is always null once
            // this branch is reached.
            val lambdaA2: P.a_2 = composableLambdaInstance(19056363, true, VoiceListComposable(currentVoice, onVoiceSelected, onVoiceAction, languageState, 1))
            lazyListScope.item(content = lambdaA2)
            lazyListScope.item(content = ComposableSingletons.installedHeader)
            // The installed and downloadable sections each keep their header when empty and show a
            // placeholder instead of rows.
            if (installedVoices.isEmpty()) {
                lazyListScope.item(content = ComposableSingletons.installedEmpty)
            } else {
                // One item per installed entry; the key function and the content-type function get
                // the same list, so both are computed from the row index.
                lazyListScope.items(
                    installedVoices.size,
                    IndexedKey(SettingsCallbacks(21), 13, installedVoices),
                    IndexGetterLambda(3, installedVoices),
                    composableLambdaInstance(-632812321, true, VoiceListContent2(installedVoices as List<List<VoiceEntry>>, currentVoice, voiceStore, onVoiceSelected, playingState as MutableState<VoiceEntry?>, pausedState as MutableState<VoiceEntry?>, scrollState as MutableIntState))
                )
            }
            lazyListScope.item(content = ComposableSingletons.downloadableHeader)
            if (downloadableVoices.isEmpty()) {
                // Show a loading row while downloads are pending but no progress has arrived yet.
                if (pendingDownloads.isNotEmpty() && downloadProgress.value.isEmpty()) {
                    // The fixed key gives this loading row a stable identity, so it is tracked as
                    // the same row until progress arrives or nothing is pending.
                    lazyListScope.item(key = "downloadable-loading", content = ComposableSingletons.downloadableLoading)
                } else {
                    lazyListScope.item(content = ComposableSingletons.downloadableEmpty)
                }
            } else {
                lazyListScope.items(
                    downloadableVoices.size,
                    IndexedKey(SettingsCallbacks(22), 14, downloadableVoices),
                    IndexGetterLambda(4, downloadableVoices),
                    composableLambdaInstance(-632812321, true, ComposableListRenderer(downloadableVoices, colorScheme, vocalizerApp, onVoiceSelected, selectedState, 1))
                )
            }
        } else if (showLanguageList.value) {
            // Entries are read once, and the select and speak handlers are built before the items,
            // so every row shares the same two handler objects.
            val entries = entriesState.value
            val onSelect = ActionClickHandler(languageFilter as MutableState<Any?>, showLanguageList as MutableState<Any?>, voiceFilter as MutableState<Any?>, 0)
            val onSpeak = onDraftIdChanged(speakingState as MutableState<String?>)
            // An empty entry list shows a single placeholder from EntrySingletons instead of rows.
            if (entries.isEmpty()) {
                lazyListScope.item(content = EntrySingletons.emptyContent)
            } else {
                // Rows here take their keys from EntryKey rather than SettingsCallbacks.
                lazyListScope.items(
                    entries.size,
                    IndexedKey(EntryKey(22), 9, entries),
                    IndexGetterLambda(0, entries),
                    composableLambdaInstance(-632812321, true, ComposableListRenderer(entries, languages, voices, onSelect, onSpeak, 0))
                )
            }
        } else if (isLanguageListOn(voiceFilter)) {
            lazyListScope.item(content = composableLambdaInstance(-464338263, true, LanguageItemBody(languages as List<VoiceCatalogVoice>, categories as List<VoiceEntry>, voiceFilter, errorState, voiceSelectionState, languageFilter as MutableState<UserDictionaryDraft>)))
        } else if (isDetectionOn(errorState)) {
            // This branch and the two around it each add one row and are chosen by a helper that
            // takes the state, not by reading .value directly.
            lazyListScope.item(content = composableLambdaInstance(-706035576, true, SettingsScreenContent(filters, voices, languageFilter, 1)))
        } else if (isPronunciationOn(voiceSelectionState)) {
            lazyListScope.item(content = composableLambdaInstance(-947732889, true, VoiceListItem(categories, 0, languageFilter)))
        } else if (volumeState.value) {
            lazyListScope.item(content = composableLambdaInstance(-1189430202, true, DetectionSettingsItem(isCompact, isTablet, voiceStore, listState as MutableIntState)))
            lazyListScope.item(key = "language-enhancement", content = composableLambdaInstance(1560674941, true, DetectionSettingsItem(vocalizerApp, isCompact, isTablet, listState as MutableIntState)))
            // This branch needs title to be non-null; title!! throws when it is null.
            lazyListScope.item(content = composableLambdaInstance(-1508626562, true, ComposeBlock(title!!, selectedIds as Set<String>, sections as List<String>, voiceStore, listState as H.f0_2)))
            lazyListScope.item(content = composableLambdaInstance(-282960769, true, VoiceListComposable(items, footer, voiceStore, listState, 3)))
            lazyListScope.item(content = composableLambdaInstance(942705024, true, TipTextItem(isTablet)))
            // This key and the one on the enhancement row keep those rows' identity when
            // neighbouring rows appear or disappear.
            lazyListScope.item(key = "language-enhancement-delete", content = composableLambdaInstance(-2126596479, true, SettingsListItem(0, vocalizerApp)))
        } else if (autoPlayEnabled.value) {
            // Favourites show a header, then a placeholder or one row per favourite; each row
            // receives sortedVoices and labels for its lookups.
            lazyListScope.item(content = ComposableSingletons.favoritesHeader)
            if (favoriteVoices.isEmpty()) {
                lazyListScope.item(content = ComposableSingletons.favoritesEmpty)
            } else {
                lazyListScope.items(
                    favoriteVoices.size,
                    IndexedKey(SettingsCallbacks(23), 11, favoriteVoices),
                    IndexGetterLambda(1, favoriteVoices),
                    composableLambdaInstance(-632812321, true, LanguageSettingsItem(favoriteVoices as List<String>, sortedVoices as SortedMap<String, List<VoiceCatalogVoice>>, labels as Map<String, String>, voiceStore, autoPlayEnabled, sortState as MutableState<Boolean>, lastSpoken as MutableState<VoiceCatalogSnapshot?>, listState as H.f0_2))
                )
            }
        } else if (isDirty.value) {
            // The first row is keyed; the other pronunciation rows differ only in their trailing
            // int.
            lazyListScope.item(key = "punctuation-level", content = composableLambdaInstance(-642476627, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 0)))
            lazyListScope.item(content = composableLambdaInstance(-1288563114, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 1)))
            lazyListScope.item(content = composableLambdaInstance(-1947629195, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 2)))
            lazyListScope.item(content = composableLambdaInstance(1688272020, true, ProsodySettingItem(isTablet, voiceStore, listScrollState as MutableState<Boolean>, listState as H.f0_2)))
            lazyListScope.item(content = composableLambdaInstance(1029205939, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 3)))
            lazyListScope.item(content = composableLambdaInstance(370139858, true, PronunciationOptionItem(voiceStore, listState as H.f0_2, 4)))
            lazyListScope.item(content = composableLambdaInstance(-288926223, true, DictionaryImportItem(isDirty as MutableState<Any?>, showLanguageList as MutableState<Any?>, 1)))
        } else if (!isDiagnosticsOn(isLocked)) {
            // The recent-voices list: a header, the rows, an optional parameters row for the home
            // voice, an install row and an auto-play row.
            lazyListScope.item(content = ComposableSingletons.recentHeader)
            if (recentVoices.isEmpty()) {
                // Unlike the other sections, the items call below still runs when the list is
                // empty; it then adds zero rows, so only the placeholder shows.
                lazyListScope.item(content = ComposableSingletons.recentEmpty)
            }
            lazyListScope.items(
                recentVoices.size,
                IndexedKey(SettingsCallbacks(24), 12, recentVoices),
                IndexGetterLambda(2, recentVoices),
                composableLambdaInstance(-632812321, true, LanguageItemContent(recentVoices as List<String>, downloadState as MutableState<Any?>, installState as MutableState<Any?>, sortedVoices as SortedMap<String, Any?>, labels as Map<String, Any?>, lastSpoken as MutableState<Any?>))
            )
            // Prefer the voice currently chosen for its language, else the first known one.
            val homeVoice = recentVoices.asSequence().flatMap { LookupListFunction(sortedVoices as SortedMap<String, List<Any?>>, 0)(it) as Sequence<VoiceEntry> }
                .firstOrNull { it.id == voiceStore.getVoiceForLanguage(it.lang3) }
                ?: recentVoices.asSequence().flatMap { LookupListFunction(sortedVoices as SortedMap<String, List<Any?>>, 1)(it) as Sequence<VoiceEntry> }.firstOrNull()
            // homeVoice is null only when neither lookup yields an entry; the row key embeds the
            // voice id, so a different home voice gets a new row identity.
            if (homeVoice != null) {
                lazyListScope.item(key = "home-parameters:" + homeVoice.id, content = composableLambdaInstance(23052736, true, VoiceListItem(homeVoice, 1, voiceStore)))
            }
            // The install row is hidden while isFirstRun is true.
            if (!isFirstRun.value) {
                lazyListScope.item(content = composableLambdaInstance(-1396271295, true, SettingsScreenContent(onInstall, activity, onUninstall, 2)))
            }
            lazyListScope.item(content = composableLambdaInstance(-598760795, true, SettingsListItem(1, autoPlayEnabled)))
        } else {
            // Reached only when isDiagnosticsOn(isLocked) returns true and no earlier condition
            // matched.
            lazyListScope.item(content = composableLambdaInstance(-884173940, true, ComposeBlock(voiceStore, activity, launcher, onVoiceSelected, listState, 3)))
        }
        // Added after every branch, so the footer is always the last row.
        lazyListScope.item(content = ComposableSingletons.listFooter)
    }
}
