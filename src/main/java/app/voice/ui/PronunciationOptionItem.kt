/*
 * Renders one pronunciation setting row chosen by kind: a punctuation dropdown, a number reading
 * section, three switches backed by voicePrefs booleans, and, for any kind other than 0 to 4, a
 * startup scan switch. Each branch reads its current value from prefs. It then takes its change
 * handler from composer.H() and builds a new PreferenceSaver only when composer.h(prefs) reports a
 * change or the slot holds H.l_2.a. Every PreferenceSaver gets the same prefs and scanState plus
 * its own kind, 3 through 8 in branch order.
 */
package app.voice.ui

import app.voice2.VoiceSettings

class PronunciationOptionItem(val prefs: VoiceSettings, val scanState: H.f0_2, val kind: Int) : Function3<s.c_2, H.p_2, Int, Unit> {
    override fun invoke(scope: s.c_2, composer: H.p_2, changed: Int) {
        val empty = H.l_2.a
        when (kind) {
            0 -> {
                // Nothing changed and the composer may skip this item
                if ((changed and 0x11) == 16 && composer.y()) {
                    // This is reached only when (changed and 0x11) equals 16 and composer.y() is
                    // true. For example, changed = 0x10 gives 16 and can skip, while 0x11 gives 17
                    // and 0x00 gives 0, and both always draw.
                    composer.M()
                } else {
                    val level = prefs.getPunctuationMode()
                    // getPunctuationMode must return one of the listed codes 0, 1, 3 or 4. For any
                    // other value, such as 2, first on the next line throws
                    // NoSuchElementException.
                    val options = listOf(Pair(0, "不处理"), Pair(1, "部分"), Pair(3, "大部分"), Pair(4, "全部"))
                    val selectedLabel = options.first { it.first == level }.second
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onSelect = composer.H()
                    if (prefsChanged || onSelect === empty) {
                        onSelect = PreferenceSaver(prefs, scanState, 3)
                        composer.a0(onSelect)
                    }
                    composer.p(false)
                    // Both the stored code level and its label are passed, so the dropdown
                    // receives the current selection in both forms.
                    LanguageDropdown("标点处理", selectedLabel, options, level, "punctuation-level", onSelect as (Any?) -> Unit, composer, 24966)
                }
            }
            1 -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    val mode = prefs.getNumberMode()
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onSelect = composer.H()
                    if (prefsChanged || onSelect === empty) {
                        onSelect = PreferenceSaver(prefs, scanState, 4)
                        composer.a0(onSelect)
                    }
                    composer.p(false)
                    NumberReadingSection(mode, onSelect as (Any?) -> Unit, composer, 0)
                }
            }
            2 -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    // Each switch reads its key directly from voicePrefs on every run that is not
                    // skipped. Here the default true applies until a value is stored.
                    val checked = prefs.voicePrefs.getBoolean("pronunciation/single_letter_preferred", true)
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onChange = composer.H()
                    if (prefsChanged || onChange === empty) {
                        onChange = PreferenceSaver(prefs, scanState, 5)
                        composer.a0(onChange)
                    }
                    composer.p(false)
                    SwitchSettingRow("single-letter-preferred", "单个字母：使用首选语言", 2131034121, checked, false, onChange as (Any?) -> Unit, composer, 54, 16)
                }
            }
            3 -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    // Unlike the other switches in this file, this key defaults to false.
                    val checked = prefs.voicePrefs.getBoolean("pronunciation/english_symbol_preferred", false)
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onChange = composer.H()
                    if (prefsChanged || onChange === empty) {
                        onChange = PreferenceSaver(prefs, scanState, 6)
                        composer.a0(onChange)
                    }
                    composer.p(false)
                    SwitchSettingRow("english-symbol-preferred", "英文符号：使用首选语言", 2131034121, checked, false, onChange as (Any?) -> Unit, composer, 54, 16)
                }
            }
            4 -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    val checked = prefs.voicePrefs.getBoolean("pronunciation/emoji_enabled", true)
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onChange = composer.H()
                    if (prefsChanged || onChange === empty) {
                        onChange = PreferenceSaver(prefs, scanState, 7)
                        composer.a0(onChange)
                    }
                    composer.p(false)
                    SwitchSettingRow("emoji-reading", "表情符号", 2131034112, checked, false, onChange as (Any?) -> Unit, composer, 54, 16)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    // scanKey is what composer.d compares below. The flag is read from voicePrefs
                    // only when that comparison reports a change or the slot still holds H.l_2.a;
                    // otherwise the cached Boolean from an earlier run is reused.
                    val scanKey = scanState.g()
                    // Re-read the stored flag whenever the scan state changes
                    composer.R(5004770)
                    val keyChanged = composer.d(scanKey)
                    var startupScan = composer.H()
                    if (keyChanged || startupScan === empty) {
                        startupScan = prefs.voicePrefs.getBoolean("ui/startup_scan", true)
                        composer.a0(startupScan)
                    }
                    // The slot only ever receives the result of getBoolean, so this cast holds.
                    // Without a stored value, startup-scan defaults to true.
                    val enabled = startupScan as Boolean
                    composer.p(false)
                    composer.R(-1633490746)
                    val prefsChanged = composer.h(prefs)
                    var onChange = composer.H()
                    if (prefsChanged || onChange === empty) {
                        // scanState reaches this handler as it does every other handler here. In
                        // this branch it also keys the cached flag, so a change in scanState.g()
                        // leads to a fresh read on the next run.
                        onChange = PreferenceSaver(prefs, scanState, 8)
                        composer.a0(onChange)
                    }
                    composer.p(false)
                    SwitchSettingRow("startup-scan", "首次启动扫描语音", 2131034120, enabled, false, onChange as (Any?) -> Unit, composer, 54, 16)
                }
            }
        }
    }
}
