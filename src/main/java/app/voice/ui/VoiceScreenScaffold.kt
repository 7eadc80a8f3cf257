/*
 * Renders the body of the voice screen's scaffold. From a set of visibility and selection states,
 * it picks one route key and draws that page inside a SaveableStateHolder entry under that key.
 * The route choice is a priority chain, so when several flags are set, the first match wins. The
 * caller holds all screen state and passes it in. This class only reads the flags to choose the
 * route, then hands every value on to PageComposable, with the scaffold padding converted to
 * Insets.
 */
package app.voice.ui

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.saveable.SaveableStateHolder
import activity.ResultLauncher
import app.voice2.VoiceSettings
import layout.Insets
import runtime.MutableValue
import voiceimport.Counter
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry
import java.util.SortedMap

/**
 * The MutableState fields belong to the caller. A page that writes one of them changes the
 * caller's state, and that change can move the next composition to a different route.
 */
internal class VoiceScreenScaffold(
    private val language: String?,
    private val navigator: SaveableStateHolder,
    private val voiceId: MutableState<String?>,
    private val addVoice: MutableState<String?>,
    private val aboutVisible: MutableState<Boolean>,
    private val moreOptions: MutableState<Boolean>,
    private val dictionaryLanguage: MutableState<Boolean>,
    private val dictionaryVoice: MutableState<Boolean>,
    private val dictionaryEditor: MutableState<Boolean>,
    private val dictionaryEntry: MutableState<UserDictionaryDraft>,
    private val dictionaryManager: MutableState<Boolean>,
    private val generalSettings: MutableState<Boolean>,
    private val addLanguage: MutableState<Boolean>,
    private val languageDetection: MutableState<Boolean>,
    private val pronunciation: MutableState<Boolean>,
    private val diagnostics: MutableState<Boolean>,
    private val title: String,
    private val voice: VoiceEntry?,
    private val voiceState: VoiceSettings,
    private val onVoiceAction: (VoiceEntry) -> Unit,
    private val dictionaryState: SpeechPreviewer,
    private val languageList: MutableState<String?>,
    private val settingsVisible: MutableState<Boolean>,
    private val pendingAction: Any,
    private val pendingVoice: VoiceEntry?,
    private val languages: List<SortedMap<String, List<VoiceEntry>>>,
    private val installedVoices: MutableState<VoiceEntry?>,
    private val voiceList: List<VoiceEntry>,
    private val voiceCategories: List<List<VoiceEntry>>,
    private val dictionaryVoices: MutableState<List<VoiceEntry>?>,
    private val app: VocalizerApp,
    private val downloadProgress: MutableState<Float>,
    private val downloads: List<VoiceEntry>,
    private val installedVoicesList: List<VoiceEntry>,
    private val deleteConfirm: MutableState<VoiceEntry?>,
    private val pendingRemovals: List<VoiceEntry>,
    private val pendingRetries: List<VoiceEntry>,
    private val detectionEnabled: Boolean,
    private val micAllowed: Boolean,
    private val selectedLanguage: String,
    private val supportedLanguages: Set<String>,
    private val filteredVoices: List<VoiceEntry>,
    private val filteredLanguages: List<String>,
    private val searchQuery: String,
    private val engineList: List<Any>,
    private val sortedLanguages: SortedMap<String, List<VoiceEntry>>,
    private val voiceMap: Map<String, SortedMap<String, List<VoiceEntry>>>,
    private val pendingDelete: MutableState<String?>,
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<String?>,
    private val pickerItems: List<String>,
    private val downloadState: MutableState<String?>,
    private val retryState: MutableState<String?>,
    private val permissionLauncher: ActivityResultLauncher<String?>,
    private val folderLauncher: ActivityResultLauncher<String?>,
    private val loading: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val progressState: MutableState<String?>,
    private val scrollIndex: MutableIntState,
    private val scrollOffset: MutableIntState,
    private val scrollState: Any,
    private val snackbarState: MutableState<String?>,
    private val dialogState: MutableState<String?>,
    private val sheetState: MutableState<String?>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Runs on each composition of this content, before the route is chosen. A second marker
        // after the choice records the key.
        traceScreen("scaffold-content")
        // Key of the page shown; each page keeps its saved state under its own key.
        val routeName = when {
            // An open voice outranks everything, including a set language. For example, voiceId
            // "x" with language "en" yields "voice:x".
            voiceId.value != null -> "voice:" + voiceId.value
            // With a language set, addVoice only picks between two pages. For example, language
            // "en" gives "add-voice:en" when addVoice is non-null and "language:en" otherwise. The
            // addVoice value itself never enters the key.
            language != null -> (if (addVoice.value != null) "add-voice:" else "language:") + language
            // The remaining flags are checked only when no voice and no language are set, and only
            // in this order. For example, with both about and diagnostics true, the key is
            // "about".
            aboutVisible.value -> "about"
            moreOptions.value -> "more-options"
            dictionaryLanguage.value -> "dictionary-language"
            dictionaryVoice.value -> "dictionary-voice"
            // A draft without an id maps to "dictionary-editor:new", so every unsaved draft shares
            // one saved-state slot, while each existing entry gets a slot of its own.
            dictionaryEditor.value -> "dictionary-editor:" + (dictionaryEntry.value.id ?: "new")
            dictionaryManager.value -> "dictionary-manager"
            generalSettings.value -> "general-settings"
            addLanguage.value -> "add-language"
            languageDetection.value -> "language-detection"
            pronunciation.value -> "pronunciation"
            diagnostics.value -> "diagnostics"
            else -> "languages"
        }
        traceScreen("lazy-start key=$routeName")
        // State saved with rememberSaveable is kept per key. Returning to a route restores what
        // that page held when it was last shown.
        // The page is drawn here with this composition's composer. PageComposable is compiled form: it
        // takes the screen's states as the runtime adapters they are made as (MutableValue, Counter,
        // ResultLauncher), hence the casts.
        navigator.SaveableStateProvider(routeName) {
            // Arguments go by position, so their order must match PageComposable's parameter list
            // exactly. Each cast throws ClassCastException at run time if the value passed in is
            // not of the adapter type. This also holds for pendingAction as SettingsStore and
            // scrollState as Map.
            PageComposable(
                Insets.of(padding),
                routeName,
                title,
                voice,
                voiceState,
                onVoiceAction as Function1<Any?, Any?>,
                dictionaryState,
                moreOptions as MutableValue,
                languageList as MutableValue,
                generalSettings as MutableValue,
                settingsVisible as MutableValue,
                languageDetection as MutableValue,
                pronunciation as MutableValue,
                diagnostics as MutableValue,
                aboutVisible as MutableValue,
                pendingAction as SettingsStore,
                language,
                pendingVoice,
                languages,
                voiceId as MutableValue,
                installedVoices as MutableValue,
                voiceList,
                voiceCategories,
                dictionaryVoices as MutableValue,
                app,
                dictionaryManager as MutableValue,
                downloadProgress as MutableValue,
                downloads,
                installedVoicesList,
                dictionaryEditor as MutableValue,
                deleteConfirm as MutableValue,
                pendingRemovals,
                dictionaryLanguage as MutableValue,
                dictionaryVoice as MutableValue,
                pendingRetries,
                detectionEnabled,
                micAllowed,
                selectedLanguage,
                supportedLanguages,
                filteredVoices,
                filteredLanguages,
                searchQuery,
                addLanguage as MutableValue,
                engineList,
                sortedLanguages,
                voiceMap,
                addVoice as MutableValue,
                pendingDelete as MutableValue,
                activity,
                launcher as ResultLauncher,
                pickerItems,
                downloadState as MutableValue,
                retryState as MutableValue,
                permissionLauncher as ResultLauncher,
                folderLauncher as ResultLauncher,
                loading as MutableValue,
                errorState as MutableValue,
                progressState as MutableValue,
                scrollIndex as Counter,
                scrollOffset as Counter,
                scrollState as Map<*, *>,
                snackbarState as MutableValue,
                dictionaryEntry as MutableValue,
                dialogState as MutableValue,
                sheetState as MutableValue,
            ).invoke(H.p_2.of(currentComposer), 0)
        }
    }
}
