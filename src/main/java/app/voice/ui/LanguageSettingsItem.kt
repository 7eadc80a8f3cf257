/*
 * Builds the header for one language group in a lazy list. The index picks a language code; its
 * installed voices come from the sorted map, and its online offerings come from the current
 * catalog snapshot, if one exists. The number of online voices not yet installed drives the
 * summary text. Clicking the header hands the settings, the installed map, the language and both
 * boolean states to a save action.
 */
package app.voice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.voice2.VoiceCatalogSnapshot
import app.voice2.VoiceCatalogVoice
import app.voice2.VoiceSettings
import java.util.SortedMap
import tts.vocalizer.voice.VoiceEntry

internal class LanguageSettingsItem(
    private val languages: List<String>,
    private val installedVoices: SortedMap<String, List<VoiceCatalogVoice>>,
    private val displayNames: Map<String, String>,
    private val voiceSettings: VoiceSettings,
    private val enabledState: MutableState<Boolean>,
    private val detectionState: MutableState<Boolean>,
    private val registryState: MutableState<VoiceCatalogSnapshot?>,
    private val scope: H.f0_2,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val language = languages[index]
        val localVoices = installedVoices[language] ?: emptyList()
        // With no snapshot the online list is empty, so the count below is 0.
        val onlineVoices = registryState.value?.getVoicesForLanguageGroup(language) ?: emptyList()
        // Voices offered online that are not installed yet
        val count = remember(onlineVoices, localVoices) {
            onlineVoices.count { voice -> !isInstalledVoice(voice, localVoices as List<VoiceEntry>) }
        }
        // The header shows the display name if the map has one and otherwise falls back to
        // getLanguageName.
        SectionHeader(
            title = displayNames[language] ?: getLanguageName(language),
            summary = if (localVoices.isEmpty()) {
                // Example: 2 installed voices and 3 uninstalled online voices give "2 个已安装发音人，可下载
                // 3 个声音". No installed voices and none online give "尚无可用声音".
                if (count > 0) "可下载 $count 个声音" else "尚无可用声音"
            } else {
                "${localVoices.size} 个已安装发音人" + if (count > 0) "，可下载 $count 个声音" else ""
            },
            ownerId = "add-language:$language",
            onClick = remember(voiceSettings, installedVoices, language, enabledState, detectionState) {
                SaveVoicesAction(voiceSettings, installedVoices, language, scope, enabledState as MutableState<Any?>, detectionState as MutableState<Any?>)
            },
        )
    }
}
