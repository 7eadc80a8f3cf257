@file:JvmName("VoiceSettingsScreensKt")

package app.voice.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.voice2.TtsSettings
import app.voice2.VoiceCatalogVoice
import app.voice2.VoiceSettings
import java.util.Locale
import scrolling.HdrPackageParser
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
) {
    settings.setVoiceParams(
        entry.id, TtsSettings(true, rate.get() * 500 / 100, pitch.get() * 200 / 100, volume.get(), speed.get()),
    )
}

/** As [saveVoiceTuning], keeping the speed boost of [current]. */
fun saveVoiceTuningValues(
    settings: VoiceSettings, entry: VoiceEntry, current: TtsSettings,
    rate: voiceimport.Counter, pitch: voiceimport.Counter, volume: voiceimport.Counter,
) {
    settings.setVoiceParams(
        entry.id, TtsSettings(true, rate.get() * 500 / 100, pitch.get() * 200 / 100, volume.get(), current.speed),
    )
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

fun setDictionaryOn(state: MutableState<Any?>, value: Boolean) {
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

/** A drawable of the app (one of the numeric ids) as an icon; the rows' and buttons' leading icon. */
@Composable
fun IconImage(iconRes: Int) {
    Icon(painterResource(iconRes), contentDescription = null)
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
fun SpeedAndPitchControl(value: Int, onChange: (Int) -> Unit) {
    Card(Modifier.fillMaxWidth()) { ComposeContentFactory(value, 1, onChange).invoke(this, H.p_2.of(currentComposer), 0) }
}

/** How numbers are read: off, or digit by digit from a length of 2..16 digits. */
@Composable
fun NumberReadingSection(mode: Int, onSelect: Function1<*, *>) {
    val options = listOf(0 to "按数值读") + (2..16).map { it to "$it 位及以上逐位读" }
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

/** A language-model download's progress as the detection page shows it: downloaded and total megabytes. */
fun app.langid.LanguageModelProgress.formatDownloadProgress(): String =
    String.format(Locale.ROOT, "%.1f / %.1f MB", downloadedBytes / 1_000_000.0, totalBytes / 1_000_000.0)
