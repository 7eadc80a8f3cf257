@file:JvmName("VoiceSettingsScreensKt")

package app.voice.ui

import android.app.Activity
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import activity.ResultLauncher
import app.dictionary.UserDictionaryEntry
import app.download.BackgroundTask
import app.langid.PackState
import app.pcm.VoiceTask
import app.regex.FunctionAdapter
import app.voice.DownloadConfirmDialog
import app.tts.service.ActionLambda
import app.voice2.TtsSettings
import app.voice2.VoiceCatalogSnapshot
import app.voice2.VoiceCatalogVoice
import app.voice2.VoiceSettings
import java.util.Locale
import java.util.SortedMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import runtime.MutableValue
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.support.AppUtils
import tts.vocalizer.voice.VoiceEntry

// ---- Names of languages and voices ----

/** Chinese names of the languages the app names itself (ISO 639-3 codes, as voices and the catalog use them). */
@JvmField
val languageNames = linkedMapOf(
    "zho" to "中文", "yue" to "粤语", "eng" to "英语", "jpn" to "日语", "kor" to "韩语", "fra" to "法语",
    "deu" to "德语", "spa" to "西班牙语", "ita" to "意大利语", "por" to "葡萄牙语", "rus" to "俄语",
    "ara" to "阿拉伯语", "tha" to "泰语", "vie" to "越南语", "ind" to "印度尼西亚语", "hin" to "印地语",
)

/** Names already worked out for other codes, from the platform's locale data. */
@JvmField
val cache = LinkedHashMap<String, String>()

/** The display name of a language code: its Chinese name, else the platform's, else the code. */
fun getLanguageName(code: String): String {
    languageNames[code]?.let { return it }
    return synchronized(cache) {
        cache.getOrPut(code) { Locale(code).getDisplayLanguage(Locale.SIMPLIFIED_CHINESE).ifBlank { code } }
    }
}

/** A language code in the form the settings store it under (ISO 639-3, Chinese variants joined). */
fun normalizeLanguageCode(code: String?): String = HdrPackageParser.normalizeLanguageCode(code)

/** The label of a voice quality (tier) id, as the catalog names them. */
fun qualityLabel(id: String): String = when (id.lowercase(Locale.ROOT)) {
    "compact" -> "压缩"
    "plus", "enhanced" -> "增强"
    "premium", "pro" -> "高品质"
    else -> id
}

/** Sort rank of a voice tier, lower first: compact, enhanced, premium, then any other. */
fun voiceTierRank(label: String, id: String, fallback: Int?): Int = when (label) {
    qualityLabel("compact") -> 0
    qualityLabel("plus") -> 1
    qualityLabel("premium") -> 2
    else -> fallback ?: (if (id.isBlank()) 4 else 3)
}

/** A voice's name as a sort key: trimmed and lower case. */
fun normalizeKey(name: String): String = name.trim().lowercase(Locale.ROOT)

/** A catalog voice name without its multilingual marker, so the variants of one voice sort together. */
fun stripMultiLinguaSuffix(name: String): String =
    name.replace(Regex("""[\s_-]*\(?multi-?lingual\)?$""", RegexOption.IGNORE_CASE), "")

/** An installed voice's name for the user: its voice name and, when it has one, its tier. */
fun VoiceEntry.voiceDisplayName(): String {
    val name = variant.ifBlank { id }.replaceFirstChar { it.titlecase(Locale.ROOT) }
    return if (tier.isBlank()) name else name + "（" + qualityLabel(tier) + "）"
}

/** A catalog voice's name for the user: its name and the language it speaks. */
fun describeVoice(voice: VoiceCatalogVoice): String = voice.name + "（" + voice.languageName + "）"

/** Whether a catalog voice is among the installed ones: same language and voice name. */
fun isInstalledVoice(voice: VoiceCatalogVoice, installed: List<VoiceEntry>): Boolean = installed.any {
    normalizeLanguageCode(it.lang3) == normalizeLanguageCode(voice.languageGroup) &&
        normalizeKey(it.variant) == normalizeKey(stripMultiLinguaSuffix(voice.normalizedName.ifBlank { voice.name }))
}

/** The download size of a catalog voice: its package's size text, else its byte count. */
fun formatSize(voice: VoiceCatalogVoice): String {
    val pack = voice.packages.firstOrNull() ?: return ""
    if (pack.sizeText.isNotBlank()) return pack.sizeText
    val bytes = pack.sizeBytes ?: return ""
    return if (bytes < 1_048_576L) "${bytes / 1024L} KB" else String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
}

/** A speed boost in tenths (10..50) as the factor it applies, e.g. 15 as "1.5 倍". */
fun formatSpeedBoost(speed: Int): String = "${speed / 10}.${speed % 10} 倍"

/** Marks a step of the settings screen's composition in the log (verbose, tag "Vocalizer"). */
fun traceScreen(step: String) {
    Log.v("Vocalizer", "settings screen: $step")
}

/**
 * [value] clamped into [range] and snapped to the nearest multiple of [step] counted from the
 * range's start (the sliders' and step buttons' values).
 */
fun snapToStep(value: Int, range: IntProgression, step: Int): Int {
    val clamped = value.coerceIn(range.first, range.last)
    val snapped = range.first + (clamped - range.first + step / 2) / step * step
    return snapped.coerceIn(range.first, range.last)
}

fun snapToStep(value: Int, range: L1.h_2, step: Int): Int = snapToStep(value, range.range, step)

/**
 * Saves a voice's parameters from the percentages the page shows (rate of 500, pitch of 200,
 * volume of 100) and its speed boost in tenths.
 */
fun saveVoiceTuning(
    settings: VoiceSettings, entry: VoiceEntry,
    rate: voiceimport.Counter, pitch: voiceimport.Counter, volume: voiceimport.Counter, speed: voiceimport.Counter,
) = saveVoiceParams(settings, entry, rate, pitch, volume, speed.get())

/** As [saveVoiceTuning], keeping the speed boost of [current]. */
fun saveVoiceTuningValues(
    settings: VoiceSettings, entry: VoiceEntry, current: TtsSettings,
    rate: voiceimport.Counter, pitch: voiceimport.Counter, volume: voiceimport.Counter,
) = saveVoiceParams(settings, entry, rate, pitch, volume, current.speed)

private fun saveVoiceParams(
    settings: VoiceSettings, entry: VoiceEntry,
    rate: voiceimport.Counter, pitch: voiceimport.Counter, volume: voiceimport.Counter, speed: Int,
) {
    settings.setVoiceParams(entry.id, TtsSettings(true, rate.get() * 500 / 100, pitch.get() * 200 / 100, volume.get(), speed))
}

// ---- Page and dialog flags (the screen's states, read and written by its actions) ----

fun getBooleanValue(state: MutableState<*>): Boolean = state.value as Boolean

fun isLanguageSelectionOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isVoiceSelectionOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isCustomDictOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isDefaultsOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isDiagnosticsOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isLanguageListOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isDetectionOn(state: MutableState<*>): Boolean = state.value as Boolean

fun isPronunciationOn(state: MutableState<*>): Boolean = state.value as Boolean

fun setToggle(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}

fun setFlagState(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}

fun setEditingFlag(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}

fun setMoreOptionsOn(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}

fun setDictionaryOn(state: MutableState<in Boolean>, value: Boolean) {
    state.value = value
}

fun setShowing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setSliderValue(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

fun setRefreshCount(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

fun setRevision(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

// ---- Rows and controls ----

/**
 * A drawable of the app (one of the numeric ids) as an icon, in its own colours; the rows' and
 * buttons' leading icon. A disabled button's content alpha dims it as it dims the label.
 */
@Composable
fun IconImage(iconRes: Int) {
    Icon(painterResource(iconRes), null, Modifier.size(24.dp).alpha(LocalContentColor.current.alpha), Color.Unspecified)
}

/** [IconImage] for the compiled-form callers, which hand in their composer. */
fun IconImage(iconRes: Int, composer: H.p_2, changed: Int) = H.p_2.draw(composer) { IconImage(iconRes) }

/** A clickable card with a title and a summary line; [ownerId] is its test tag. */
@Composable
fun SectionHeader(title: String, summary: String, ownerId: String, onClick: () -> Any?) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(role = Role.Button) { onClick() }
                .testTag(ownerId).padding(16.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(summary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A dropdown of one choice among [options] (value and label pairs, kotlin's or the compiled code's
 * t1.f_2): shows [title] and [selectedLabel]; choosing an option hands its value to [onSelect].
 * [tag] is its test tag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageDropdown(title: String, selectedLabel: String, options: List<*>, selected: Any?, tag: String, onSelect: Function1<*, *>) {
    val pairs = options.map { if (it is t1.f_2<*, *>) it.d to it.e as String else (it as Pair<*, *>).first to it.second as String }
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded.value, { expanded.value = it }, Modifier.fillMaxWidth().testTag(tag)) {
        LanguageDropdownContent(
            pairs.map { it.second }, title, title, selectedLabel, expanded,
            { name -> H.p_2.uncheckedCast<(Any?) -> Any?>(onSelect)(pairs.first { it.second == name }.first) }, selectedLabel,
        )
    }
}

/** [LanguageDropdown] for the compiled-form callers. */
fun LanguageDropdown(
    title: String, selectedLabel: String, options: List<*>, selected: Any?, tag: String, onSelect: Function1<*, *>,
    composer: H.p_2, changed: Int,
) = H.p_2.draw(composer) { LanguageDropdown(title, selectedLabel, options, selected, tag, onSelect) }

/** A settings row with an icon, a title and a switch; [tag] is its test tag. */
@Composable
fun SwitchSettingRow(tag: String, title: String, iconRes: Int, checked: Boolean, enabled: Boolean = true, onCheckedChange: Function1<*, *>) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag(tag).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconImage(iconRes)
        Text(title, Modifier.weight(1f))
        Switch(checked, { H.p_2.uncheckedCast<(Boolean) -> Any?>(onCheckedChange)(it) }, enabled = enabled)
    }
}

/** [SwitchSettingRow] for the compiled-form callers; bit 4 of [defaults] leaves it enabled. */
fun SwitchSettingRow(
    tag: String, title: String, iconRes: Int, checked: Boolean, enabled: Boolean, onCheckedChange: Function1<*, *>,
    composer: H.p_2, changed: Int, defaults: Int,
) = H.p_2.draw(composer) {
    SwitchSettingRow(tag, title, iconRes, checked, defaults and 16 != 0 || enabled, onCheckedChange)
}

/**
 * A row that opens a page: icon, title and a click. While [checked] (the route just closed was this
 * row's), it takes the focus back and then reports it through [onCheckedChange].
 */
@Composable
fun NavigationSettingRow(
    tag: String, title: String, iconRes: Int, checked: Boolean = false, onCheckedChange: (() -> Any?)? = null, onClick: () -> Any?,
) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(checked) { delayedStopCoroutine(checked, Y.p_2(focus)) { onCheckedChange?.invoke() } }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).focusRequester(focus).clickable(role = Role.Button) { onClick() }
            .testTag(tag).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconImage(iconRes)
        Text(title, Modifier.weight(1f))
    }
}

/** [NavigationSettingRow] for the compiled-form callers. */
fun NavigationSettingRow(
    tag: String, title: String, iconRes: Int, checked: Boolean, onCheckedChange: Function0<*>?, onClick: () -> Any?,
    composer: H.p_2, changed: Int, defaults: Int,
) = H.p_2.draw(composer) { NavigationSettingRow(tag, title, iconRes, checked, onCheckedChange, onClick) }

/** An outlined button with a text label. */
@Composable
fun ActionButton(label: String, enabled: Boolean, onClick: () -> Any?) {
    OutlinedButton({ onClick() }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled) { Text(label) }
}

/** [ActionButton] for the compiled-form callers. */
fun ActionButton(label: String, enabled: Boolean, onClick: () -> Any?, composer: H.p_2, changed: Int) =
    H.p_2.draw(composer) { ActionButton(label, enabled, onClick) }

/** A parameter of a voice as a card: [VoiceParamCard]'s label, value, steps and slider; [testTag] defaults to the label. */
@Composable
fun OptionRow(label: String, steps: Int, range: L1.h_2, value: Int, formatter: Function1<*, *>, testTag: String = label, onChange: Function1<*, *>) {
    Card(Modifier.fillMaxWidth()) {
        VoiceParamCard(value, range.d..range.e, steps, label, H.p_2.uncheckedCast(formatter), H.p_2.uncheckedCast(onChange), testTag)(this)
    }
}

/** The speed-boost card (10..50 tenths in steps of 5). */
@Composable
fun SpeedAndPitchControl(value: Int, onChange: Function1<*, *>) {
    Card(Modifier.fillMaxWidth()) { ComposeContentFactory(value, 1, onChange).invoke(this, H.p_2.of(currentComposer), 0) }
}

/** How numbers are read: off, or digit by digit when longer than the stored 2..16 digits. */
@Composable
fun NumberReadingSection(mode: Int, onSelect: Function1<*, *>) {
    val options = listOf(0 to "按数值读") + (2..16).map { it to "${it + 1} 位及以上逐位读" }
    LanguageDropdown("数字朗读", options.firstOrNull { it.first == mode }?.second ?: "按数值读", options, mode, "number-reading", onSelect)
}

/** [NumberReadingSection] for the compiled-form callers. */
fun NumberReadingSection(mode: Int, onSelect: Function1<*, *>, composer: H.p_2, changed: Int) =
    H.p_2.draw(composer) { NumberReadingSection(mode, onSelect) }

/** The diagnostics page: the logging switch and the export and share buttons. */
@Composable
fun DiagnosticsSection(enabled: Boolean, onToggle: Function1<*, *>, onExport: () -> Any?, onShare: () -> Any?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwitchSettingRow("diagnostics-enabled", "记录诊断日志", 2131034128, enabled, onCheckedChange = onToggle)
        OutlinedButton({ onExport() }, Modifier.fillMaxWidth().testTag("diagnostics-export")) { LanguageSettingsContent.ExportLogButton(this) }
        OutlinedButton({ onShare() }, Modifier.fillMaxWidth().testTag("diagnostics-share")) { LanguageSettingsContent.ShareLogButton(this) }
    }
}

/** [DiagnosticsSection] for the compiled-form callers. */
fun DiagnosticsSection(enabled: Boolean, onToggle: Function1<*, *>, onExport: () -> Any?, onShare: () -> Any?, composer: H.p_2, changed: Int) =
    H.p_2.draw(composer) { DiagnosticsSection(enabled, onToggle, onExport, onShare) }

/** The about page: the app's name and version. */
@Composable
fun AboutSection() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(context.applicationInfo.loadLabel(context.packageManager).toString(), style = MaterialTheme.typography.titleMedium)
        Text("版本：" + (version ?: "未知"))
    }
}

/** [AboutSection] for the compiled-form callers, which hand in the changed flags first. */
fun AboutSection(changed: Int, composer: H.p_2) = H.p_2.draw(composer) { AboutSection() }

/** A selectable option's semantics: its label and whether it is the selected one. */
fun SelectableLabelModifier(label: String, value: Any?, selectedValue: Any?): Modifier =
    Modifier.semantics { selected = value == selectedValue }.testTag("$label:$value")

// ---- Voices ----

/**
 * One installed voice on a language page: its card ([VoiceEntryCard]: a click uses it for the
 * language, a long click opens the menu to edit its parameters ([onPlaySample]) or remove its pack
 * ([onDownload])).
 */
@Composable
fun VoiceEntryActions(voice: VoiceEntry, isSelected: Boolean, modifier: Modifier, onSelect: G1.a_2<*>, onPlaySample: G1.a_2<*>, onDownload: G1.a_2<*>) {
    val menu = remember { H.d_2.J(false, H.V_2.i) }
    val name = voice.voiceDisplayName()
    Card(modifier) { VoiceEntryCard(name, menu, onSelect, isSelected, onPlaySample, onDownload, voice).invoke(this, currentComposer, 0) }
    if (menu.value == true) {
        AlertDialog(
            onDismissRequest = { menu.value = false },
            confirmButton = {},
            title = { Text(name) },
            text = { VoiceListBlock(menu, onPlaySample, onDownload, name, 2).invoke(currentComposer, 0) },
        )
    }
}

/** A voice's page: its name and language, its parameters and the preview of them ([onClick]). */
@Composable
fun VoiceEntryItem(entry: VoiceEntry, settings: VoiceSettings, onClick: () -> Any?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(entry.voiceDisplayName(), style = MaterialTheme.typography.titleMedium)
        Text(getLanguageName(entry.lang3), style = MaterialTheme.typography.bodySmall)
        VoiceAdjustmentRow(entry, settings)
        OutlinedButton({ onClick() }, Modifier.fillMaxWidth().testTag("voice-preview")) { LanguageSettingsContent.TryParamsButton(this) }
    }
}

/**
 * A voice's parameters, saved for it as they change: rate, pitch and volume in percent and the
 * speed boost.
 */
@Composable
fun VoiceAdjustmentRow(entry: VoiceEntry, settings: VoiceSettings) {
    val params = remember(entry.id) { settings.getVoiceParams(entry.id) }
    val rate = remember(entry.id) { H.f0_2.of(mutableIntStateOf(VoiceMetricsAction(params, 0).run() as Int)) }
    val pitch = remember(entry.id) { H.f0_2.of(mutableIntStateOf(VoiceMetricsAction(params, 1).run() as Int)) }
    val volume = remember(entry.id) { H.f0_2.of(mutableIntStateOf(VoiceMetricsAction(params, 2).run() as Int)) }
    val speed = remember(entry.id) { H.f0_2.of(mutableIntStateOf(VoiceMetricsAction(params, 6).run() as Int)) }
    val percent = remember { SettingsCallbacks(12) }
    val range = remember { L1.h_2(0, 100, 1) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OptionRow("语速", 1, range, rate.intValue, percent, "voice-rate", DeferredValueSetter(rate, settings, entry, pitch, volume, speed, 0))
        OptionRow("音高", 1, range, pitch.intValue, percent, "voice-pitch", DeferredValueSetter(pitch, settings, entry, rate, volume, speed, 1))
        OptionRow("音量", 1, range, volume.intValue, percent, "voice-volume", DeferredValueSetter(volume, settings, entry, rate, pitch, speed, 2))
        SpeedAndPitchControl(speed.intValue, DeferredValueSetter(speed, settings, entry, rate, pitch, volume, 3))
        val restore = RestoreDefaultsSemantics(TtsSettings.DEFAULT, rate, pitch, volume, speed, settings, entry)
        OutlinedButton({ ImportVoiceTask(TtsSettings.DEFAULT, rate, pitch, volume, speed, settings, entry, 0).run() }, z0.m_2.b(Modifier.fillMaxWidth().testTag("voice-restore"), false, restore)) {
            LanguageSettingsContent.RestoreDefaultParamsButton(this)
        }
    }
}


/** A language-model download's progress as the detection page shows it: downloaded and total megabytes. */
fun app.langid.LanguageModelProgress.formatDownloadProgress(): String =
    String.format(Locale.ROOT, "%.1f / %.1f MB", downloadedBytes / 1_000_000.0, totalBytes / 1_000_000.0)


// ---- The screen ----

/**
 * The content of both settings activities: the lifecycle observer of [app.tts.service.ActionLambda]
 * kind 8 (the app's work on resume) while the screen is shown, and the themed settings screen
 * ([ActivityContentLambda] kind 1).
 */
@Composable
fun ObserveActivityLifecycle(activity: ComponentActivity) {
    val app = activity.application as VocalizerApp
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, app) { H.p_2.uncheckedCast(ActionLambda(owner, 8, app)(this)) }
    ActivityContentLambda(activity, 1).invoke(currentComposer, 0)
}

/** A state the screen's compiled-form classes can take as their state adapter (MutableState<Any?>, MutableValue). */
@Composable
private fun <T> rememberUiState(value: T): MutableState<T> = remember { H.p_2.uncheckedCast(H.d_2.J(value, H.V_2.i)) }

/**
 * The settings screen: its pages (home with the languages added and the home voice's parameters, a
 * language with its voices, a voice, more options, general settings, about, add language, language
 * detection, pronunciation, diagnostics, the user dictionary's manager, editor and choosers) as the
 * states [VoiceScreenScaffold] turns into a route, with the top bar ([VoiceTopBar]), back
 * ([NavigateOptionsAction]) and the import dialog. [language], when given, is the language it opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(activity: Activity, language: String?) {
    val app = activity.application as VocalizerApp
    val settings = remember { VoiceSettings(activity) }
    val store = UiLocals.CURRENT.local.current as SettingsStore? ?: remember { SettingsStore(activity) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The screen's and the app's messages, shown one at a time.
    val onMessage = remember {
        object : Function1<Any?, Any?> {
            override fun invoke(p1: Any?): Any? = scope.launch { snackbar.showSnackbar(p1 as String) }
        }
    }
    // The pages: the voice, added language and language shown, then one flag a page.
    val voiceId = rememberUiState<String?>(null)
    val addVoice = rememberUiState<String?>(null)
    val openedLanguage = rememberUiState(language)
    val aboutVisible = rememberUiState(false)
    val moreOptions = rememberUiState(false)
    val generalSettings = rememberUiState(false)
    val addLanguage = rememberUiState(false)
    val languageDetection = rememberUiState(false)
    val pronunciation = rememberUiState(false)
    val diagnostics = rememberUiState(false)
    val dictionaryManager = rememberUiState(false)
    val dictionaryEditor = rememberUiState(false)
    val dictionaryLanguage = rememberUiState(false)
    val dictionaryVoice = rememberUiState(false)
    val draft = rememberUiState(UserDictionaryDraft())
    // Where back returns: to more options (and the row that takes the focus back), to the general button.
    val returnToMoreOptions = rememberUiState(false)
    val routeRequest = rememberUiState<String?>(null)
    val generalFocus = rememberUiState(false)
    // Dialogs: import, a language's removal, a pack's removal, a package choice, a rule's deletion, system prosody.
    val importDialog = rememberUiState(false)
    val pendingRemoval = rememberUiState<String?>(null)
    val packRemoval = rememberUiState<String?>(null)
    val packageChoice = rememberUiState<VoiceCatalogVoice?>(null)
    val pendingDelete = rememberUiState<String?>(null)
    val prosodyConfirm = rememberUiState(false)
    // The app's state and what the pages show; revision counts the settings' changes.
    val engine = rememberUiState(EngineUiState(app.repo().get().voices, app.isRefreshing(), app.getRefreshMessage()))
    val revision = remember { H.f0_2.of(mutableIntStateOf(0)) }
    val catalog = rememberUiState<VoiceCatalogSnapshot?>(null)
    val downloadable = rememberUiState<List<VoiceCatalogVoice>>(emptyList())
    val entries = rememberUiState<List<UserDictionaryEntry>>(emptyList())
    val progress = remember { mutableStateMapOf<String, Any?>() }
    val storageGranted = rememberUiState(app.hasStoragePermission())

    DisposableEffect(app) { H.p_2.uncheckedCast(ActionLambda(app, 9, engine)(this)) }
    DisposableEffect(app) { H.p_2.uncheckedCast(ActionLambda(app, 10, onMessage)(this)) }
    LaunchedEffect(app) {
        catalog.value = async(Dispatchers.IO, block = H.p_2.uncheckedCast<suspend CoroutineScope.() -> VoiceCatalogSnapshot?>(VocalizerAppLoadSuspend(app, null))).await()
    }
    LaunchedEffect(dictionaryManager.value) {
        launch(Dispatchers.IO, block = H.p_2.uncheckedCast(CacheLoadSuspend(dictionaryManager as MutableValue, app.dictionaryStore, entries as MutableValue, null)))
    }

    revision.intValue
    val voices = engine.value.voices
    val byLanguage: SortedMap<String, List<VoiceEntry>> = voices.groupBy { normalizeLanguageCode(it.lang3) }.toSortedMap()
    val added = settings.getDetectionLanguages(byLanguage.keys).sorted()
    val shownLanguage = openedLanguage.value ?: addVoice.value
    val languageVoices = shownLanguage?.let { byLanguage[normalizeLanguageCode(it)] }.orEmpty()
    LaunchedEffect(shownLanguage, catalog.value, voices) {
        val group = shownLanguage?.let { catalog.value?.getVoicesForLanguageGroup(normalizeLanguageCode(it)) }.orEmpty()
        loadCatalogStateCoroutine(downloadable as H.o0_2, group, languageVoices)
    }
    val names = LinkedHashMap(languageNames).apply { catalog.value?.languageGroups?.forEach { put(it.id, it.name) } }
    val known = (byLanguage.keys + catalog.value?.languageGroups?.map { it.id }.orEmpty()).toSortedSet()
    val selectedVoice = voices.firstOrNull { it.id == voiceId.value }
    val languageVoice = languageVoices.firstOrNull { it.id == shownLanguage?.let(settings::getVoiceForLanguage) } ?: languageVoices.firstOrNull()
    val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
    val title = when {
        selectedVoice != null -> selectedVoice.voiceDisplayName()
        shownLanguage != null -> names[shownLanguage] ?: getLanguageName(shownLanguage)
        aboutVisible.value -> "关于"
        moreOptions.value -> "更多选项"
        dictionaryLanguage.value -> "选择语言"
        dictionaryVoice.value -> "选择声音"
        dictionaryEditor.value -> "编辑用户词典"
        dictionaryManager.value -> "用户词典管理"
        generalSettings.value -> "常规设置"
        addLanguage.value -> "添加新语言"
        languageDetection.value -> "语言检测设置"
        pronunciation.value -> "发音设置"
        diagnostics.value -> "应用诊断"
        else -> appName
    }
    val home = selectedVoice == null && shownLanguage == null && title == appName
    val back = remember {
        NavigateOptionsAction(
            aboutVisible as MutableState<Any?>, moreOptions as MutableState<Any?>, routeRequest as MutableState<Any?>, voiceId as MutableState<Any?>, addVoice as MutableState<Any?>,
            openedLanguage as MutableState<Any?>, dictionaryLanguage as MutableState<Any?>, dictionaryEditor as MutableState<Any?>, dictionaryVoice as MutableState<Any?>,
            dictionaryManager as MutableState<Any?>, draft as MutableState<Any?>, pronunciation as MutableState<Any?>, generalSettings as MutableState<Any?>, generalFocus as MutableState<Any?>,
            addLanguage as MutableState<Any?>, returnToMoreOptions as MutableState<Any?>, languageDetection as MutableState<Any?>, diagnostics as MutableState<Any?>,
        )
    }
    BackHandler(!home) { back.run() }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) {
        ActionLambda(onMessage, 7, activity)(it)
    }
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        storageGranted.value = app.hasStoragePermission()
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        storageGranted.value = app.hasStoragePermission()
    }
    val packLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(app::importVoicePack) }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(app::importVoicePack) }
    val previewer = remember { SpeechPreviewer(activity) { onMessage(it) } }
    DisposableEffect(previewer) { H.p_2.uncheckedCast(FunctionAdapter(8, previewer)(this)) }

    val topBar = remember {
        VoiceTopBar(
            dictionaryLanguage, dictionaryEditor, { BackgroundTask(entries, draft, app.dictionaryStore, onMessage, dictionaryEditor, dictionaryManager, 1)() }, moreOptions,
            dictionaryVoice, voiceId, addVoice, openedLanguage, aboutVisible, languageDetection, pronunciation, generalSettings,
            addLanguage, dictionaryManager, dictionaryVoice, diagnostics,
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (!home) IconButton({ back.run() }, Modifier.testTag("back")) { VoiceSettingsLambda.variant7(currentComposer, 0) }
                },
                actions = { topBar(this, currentComposer, 0) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            // A new rule: the manager gives way to the editor, on a fresh draft as back leaves behind.
            if (title == "用户词典管理") {
                FloatingActionButton({ draft.value = UserDictionaryDraft(); ToggleFlagsAction(dictionaryManager as MutableState<Any?>, dictionaryEditor as MutableState<Any?>, 0).run() }, Modifier.testTag("dictionary-add")) {
                    VoiceSettingsLambda.variant16(currentComposer, 0)
                }
            }
        },
    ) { padding ->
        VoiceScreenScaffold(
            language = shownLanguage,
            navigator = rememberSaveableStateHolder(),
            voiceId = voiceId,
            addVoice = addVoice,
            aboutVisible = aboutVisible,
            moreOptions = moreOptions,
            dictionaryLanguage = dictionaryLanguage,
            dictionaryVoice = dictionaryVoice,
            dictionaryEditor = dictionaryEditor,
            dictionaryEntry = draft,
            dictionaryManager = dictionaryManager,
            generalSettings = generalSettings,
            addLanguage = addLanguage,
            languageDetection = languageDetection,
            pronunciation = pronunciation,
            diagnostics = diagnostics,
            title = title,
            voice = selectedVoice,
            voiceState = settings,
            onVoiceAction = H.p_2.uncheckedCast(onMessage),
            dictionaryState = previewer,
            languageList = H.p_2.uncheckedCast(importDialog),
            settingsVisible = returnToMoreOptions,
            pendingAction = store,
            pendingVoice = languageVoice,
            languages = H.p_2.uncheckedCast(languageVoices.chunked(3)),
            installedVoices = H.p_2.uncheckedCast(packRemoval),
            voiceList = H.p_2.uncheckedCast(downloadable.value.chunked(3)),
            voiceCategories = H.p_2.uncheckedCast(if (catalog.value == null) listOf(Unit) else emptyList()),
            dictionaryVoices = H.p_2.uncheckedCast(rememberUiState(emptyList<Any>())),
            app = app,
            downloadProgress = H.p_2.uncheckedCast(entries),
            downloads = H.p_2.uncheckedCast(byLanguage.keys.toList()),
            installedVoicesList = voices,
            deleteConfirm = H.p_2.uncheckedCast(pendingDelete),
            pendingRemovals = AppUtils.filterVoices(voices, draft.value.allLanguages, draft.value.languages),
            pendingRetries = H.p_2.uncheckedCast(byLanguage.keys.toList()),
            detectionEnabled = settings.isAutoDetectEnabled(),
            micAllowed = settings.voicePrefs.getBoolean("pronunciation/system_tts_prosody", false),
            selectedLanguage = settings.getPreferredLanguage(),
            supportedLanguages = added.toSet(),
            filteredVoices = H.p_2.uncheckedCast(added),
            filteredLanguages = added,
            searchQuery = settings.getNumberLanguage(),
            engineList = (known - added.toSet()).toList(),
            sortedLanguages = byLanguage,
            voiceMap = H.p_2.uncheckedCast(names),
            pendingDelete = H.p_2.uncheckedCast(prosodyConfirm),
            activity = activity,
            launcher = H.p_2.uncheckedCast(ResultLauncher(H.p_2.uncheckedCast(exportLauncher))),
            pickerItems = added,
            downloadState = pendingRemoval,
            retryState = openedLanguage,
            permissionLauncher = H.p_2.uncheckedCast(ResultLauncher(H.p_2.uncheckedCast(settingsLauncher))),
            folderLauncher = H.p_2.uncheckedCast(ResultLauncher(H.p_2.uncheckedCast(permissionLauncher))),
            loading = H.p_2.uncheckedCast(engine),
            errorState = H.p_2.uncheckedCast(generalFocus),
            progressState = routeRequest,
            scrollIndex = revision,
            scrollOffset = revision,
            scrollState = progress,
            snackbarState = H.p_2.uncheckedCast(packageChoice),
            dialogState = H.p_2.uncheckedCast(catalog),
            sheetState = H.p_2.uncheckedCast(storageGranted),
        )(padding)
    }
    if (importDialog.value) {
        AlertDialog(
            onDismissRequest = { importDialog.value = false },
            confirmButton = { TextButton({ importDialog.value = false }) { ActionButtonsContent.cancelButton(this) } },
            title = { VoiceSettingsLambda.variant13(currentComposer, 0) },
            text = {
                VoiceListBlock(
                    importDialog as MutableState<Any?>, ResultLauncher(H.p_2.uncheckedCast(packLauncher)),
                    ResultLauncher(H.p_2.uncheckedCast(folderLauncher)), engine, 1,
                ).invoke(currentComposer, 0)
            },
        )
    }
    // System prosody asked for while detection is on: confirmed, it turns detection off (VoiceTask mode 6).
    if (prosodyConfirm.value) {
        AlertDialog(
            onDismissRequest = { prosodyConfirm.value = false },
            confirmButton = { TextButton({ VoiceTask(settings, revision, prosodyConfirm, 6)() }, Modifier.testTag("system-tts-prosody-confirm")) { LanguageSettingsContent.ConfirmButton(this) } },
            dismissButton = { ModelDialogContent(prosodyConfirm as MutableState<Any?>, 3)(currentComposer, 0) },
            title = { VoiceSettingsLambda.variant10(currentComposer, 0) },
            text = { VoiceSettingsLambda.variant11(currentComposer, 0) },
        )
    }
    // A rule's deletion, asked by a long click in the dictionary manager.
    val deleting = entries.value.firstOrNull { it.id == pendingDelete.value }
    if (deleting != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = { OptionContent(pendingDelete as MutableState<Any?>, deleting, app.dictionaryStore!!, onMessage, entries as MutableState<Any?>)(currentComposer, 0) },
            dismissButton = { TextButton({ pendingDelete.value = null }) { ActionButtonsContent.cancelButton(this) } },
            title = { VoiceSettingsLambda.variant19(currentComposer, 0) },
            text = { DialogContentLambda(5, deleting)(currentComposer, 0) },
        )
    }
    // A language's removal from home, a voice pack's removal and a catalog voice's package choice.
    pendingRemoval.value?.let { code ->
        AlertDialog(
            onDismissRequest = { pendingRemoval.value = null },
            confirmButton = { MapSelectContent(settings, byLanguage, code, onMessage, pendingRemoval as MutableState<Any?>, revision).invoke(currentComposer, 0) },
            dismissButton = { TextButton({ pendingRemoval.value = null }) { LanguageSettingsContent.CancelButton(this) } },
            text = { MessageDialogContent(code, 2).invoke(currentComposer, 0) },
        )
    }
    voices.firstOrNull { it.id == packRemoval.value }?.let { entry ->
        AlertDialog(
            onDismissRequest = { packRemoval.value = null },
            confirmButton = { VoiceListBlock(app, entry, packRemoval as MutableState<Any?>, engine as MutableState<Any?>).invoke(currentComposer, 0) },
            dismissButton = { TextButton({ packRemoval.value = null }) { LanguageSettingsContent.CancelButton(this) } },
            text = { DialogContentLambda(4, entry).invoke(currentComposer, 0) },
        )
    }
    packageChoice.value?.let { voice ->
        val onDownload = SectionActionHandler(app, voice, onMessage, progress, packageChoice as MutableState<Any?>, 0)
        DownloadConfirmDialog(voice, H.p_2.uncheckedCast(onDownload), G1.a_2<Unit> { packageChoice.value = null }, H.p_2.of(currentComposer), 0)
    }
}

/**
 * The language-detection page's enhancement section: the language model's switch (verify and
 * enable, or switch off, through the app's model manager), its state, a download's progress
 * ([LanguageDownloadProgress], its announcement throttled by [DownloadProgressUpdater]) with the
 * cancel button, the retry of a failed download or deletion, and the model's dialogs.
 */
@Composable
fun LanguageDetectionSection(app: VocalizerApp, enabled: Boolean, forceRestart: () -> Any?) {
    val model = app.modelManager.state.collectAsState().value
    val name = "语言检测增强"
    val percent = if (model.totalBytes > 0) (model.downloadedBytes * 100 / model.totalBytes).toInt() else 0
    val shown = rememberUiState(""); val text = rememberUiState(name); val lastTime = rememberUiState(0L)
    val last = remember { H.f0_2.of(mutableIntStateOf(0)) }
    val progress = H.p_2.uncheckedCast<MutableState<Any?>>(H.d_2.J(model, H.V_2.i))
    LaunchedEffect(percent, model.status) {
        launch(block = H.p_2.uncheckedCast(DownloadProgressUpdater(name, percent, shown as MutableState<Any?>, progress, last, lastTime as MutableState<Any?>, text as MutableState<Any?>, null)))
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { VoiceSettingsLambda.variant18(currentComposer, 0) }
                Switch(model.enabled || model.downloadInProgress, { app.updateLanguageEnhancement() }, Modifier.testTag("language-enhancement"), enabled = enabled)
            }
            if (model.status == PackState.DOWNLOADING) {
                LanguageDownloadProgress(name, percent, H.p_2.uncheckedCast(progress), text)
                LanguageEnhancementDialogs(app, 0)(currentComposer, 0)
            } else if (model.message.isNotEmpty()) Text(model.message, style = MaterialTheme.typography.bodySmall)
            // A failed download or deletion is tried again from here.
            if (model.status == PackState.FAILED) OutlinedButton({ app.updateLanguageEnhancement() }, Modifier.fillMaxWidth().testTag("language-enhancement-retry")) {
                ActionButtonsContent.retryLanguageTestButton(this)
            }
            if (model.status == PackState.DELETE_FAILED) OutlinedButton({ app.showModelDeleteConfirmation() }, Modifier.fillMaxWidth().testTag("language-enhancement-delete-retry")) {
                ActionButtonsContent.retryDeleteButton(this)
            }
        }
    }
    LanguageEnhancementDialogs(app)
}

/** The language model's confirmations, download (with its size) and deletion, their buttons calling the app. */
@Composable
fun LanguageEnhancementDialogs(app: VocalizerApp) {
    val model = app.modelManager.state.collectAsState().value
    val progress = H.p_2.uncheckedCast<MutableState<Any?>>(H.d_2.J(model, H.V_2.i))
    if (model.status == PackState.CONFIRM_DOWNLOAD) AlertDialog(
        onDismissRequest = { app.dismissLanguageEnhancementDownload() },
        confirmButton = { LanguageEnhancementDialogs(app, 3)(currentComposer, 0) },
        dismissButton = { LanguageEnhancementDialogs(app, 4)(currentComposer, 0) },
        title = { VoiceSettingsLambda.variant4(currentComposer, 0) },
        text = { ModelDialogContent(progress, 2)(currentComposer, 0) },
    )
    if (model.confirmDelete) AlertDialog(
        onDismissRequest = { app.dismissLanguageEnhancementDeletion() },
        confirmButton = { LanguageEnhancementDialogs(app, 1)(currentComposer, 0) },
        dismissButton = { LanguageEnhancementDialogs(app, 2)(currentComposer, 0) },
        text = { ModelDialogContent(progress, 1)(currentComposer, 0) },
    )
}

/** [LanguageEnhancementDialogs] for the compiled-form callers. */
fun LanguageEnhancementDialogs(app: VocalizerApp, composer: H.p_2, changed: Int) = H.p_2.draw(composer) { LanguageEnhancementDialogs(app) }

/** The button that asks to delete the downloaded language model, shown while there is one. */
@Composable
fun LanguageEnhancementDeleteButton(app: VocalizerApp) {
    if (!app.modelManager.state.collectAsState().value.modelsPresent) return
    OutlinedButton({ app.showModelDeleteConfirmation() }, Modifier.fillMaxWidth().testTag("language-enhancement-delete")) {
        LanguageSettingsContent.DeleteDetectionModelButton(this)
    }
}

/** [LanguageEnhancementDeleteButton] for the compiled-form callers. */
fun LanguageEnhancementDeleteButton(app: VocalizerApp, composer: H.p_2, changed: Int) =
    H.p_2.draw(composer) { LanguageEnhancementDeleteButton(app) }

/** Whether any voice is installed. */
fun checkInstalled(app: VocalizerApp): Boolean = app.repo().get().voices.isNotEmpty()
