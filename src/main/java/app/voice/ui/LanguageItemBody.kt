/*
 * Draws one of two composables, chosen by the constructor that built the object. The draft-state
 * constructor (kind 0) hands the current user dictionary draft, the languages and the voices to
 * AppUtils.DictionaryEditor, together with a draft setter and two ToggleFlagsAction callbacks that
 * share actionState. The language-code constructor (kind 1) draws a clickable card. A tap runs a
 * SetStringAction built from openedLanguageState and the code, and a long press runs one built
 * from removalState. The card's text compares installed voices from voicesByLanguage with
 * not-yet-installed ones from the downloaded catalog snapshot. Fields of the other shape stay
 * null, so every !! read relies on kind matching the constructor.
 */
package app.voice.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.voice2.VoiceCatalogSnapshot
import app.voice2.VoiceCatalogVoice
import tts.vocalizer.support.AppUtils
import java.util.SortedMap
import tts.vocalizer.voice.VoiceEntry

// kind 0: voice list section; kind 1: body of a language card.
class LanguageItemBody {
    /**
     * Builds the language-card shape; every field used only by the dictionary editor is set to
     * null.
     */
    constructor(
        languageCode: String,
        removalState: MutableState<String?>,
        openedLanguageState: MutableState<String?>,
        voicesByLanguage: SortedMap<String, List<VoiceEntry>>,
        nameMap: Map<String, String>,
        downloadedState: MutableState<VoiceCatalogSnapshot?>
    ) {
        kind = 1
        this.languageCode = languageCode
        this.removalState = removalState
        this.openedLanguageState = openedLanguageState
        this.voicesByLanguage = voicesByLanguage
        this.nameMap = nameMap
        this.downloadedState = downloadedState
        languages = null
        voices = null
        actionState = null
        firstTargetState = null
        secondTargetState = null
        listState = null
    }

    /**
     * Builds the dictionary-editor shape; the star-typed states are later cast to
     * MutableState<Any?> for ToggleFlagsAction.
     */
    constructor(
        languages: List<VoiceCatalogVoice>,
        voices: List<VoiceEntry>,
        actionState: MutableState<*>,
        firstTargetState: MutableState<*>,
        secondTargetState: MutableState<*>,
        listState: MutableState<UserDictionaryDraft>
    ) {
        kind = 0
        this.languages = languages
        this.voices = voices
        this.actionState = actionState
        this.firstTargetState = firstTargetState
        this.secondTargetState = secondTargetState
        this.listState = listState
        languageCode = null
        removalState = null
        openedLanguageState = null
        voicesByLanguage = null
        nameMap = null
        downloadedState = null
    }

    private val kind: Int
    private val languages: List<VoiceCatalogVoice>?
    private val voices: List<VoiceEntry>?
    private val actionState: MutableState<*>?
    private val firstTargetState: MutableState<*>?
    private val secondTargetState: MutableState<*>?
    private val listState: MutableState<UserDictionaryDraft>?
    private val languageCode: String?
    private val removalState: MutableState<String?>?
    private val openedLanguageState: MutableState<String?>?
    private val voicesByLanguage: SortedMap<String, List<VoiceEntry>>?
    private val nameMap: Map<String, String>?
    private val downloadedState: MutableState<VoiceCatalogSnapshot?>?

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun content() {
        if (kind == 0) {
            val state = listState!!
            val value = state.value
            // Keyed on the state object, so a replaced state gets a new setter. It is given the state
            // object rather than its value, so it still sees later values.
            val onItemChange = remember(state) { onDraftChanged(state) }
            // Both toggles share actionState and differ only in their target state and the 0 or 1
            // kind given to ToggleFlagsAction. Each toggle is rebuilt when either of its state
            // objects is replaced.
            val onFirstAction = remember(actionState, firstTargetState) {
                ToggleFlagsAction(actionState as MutableState<Any?>, firstTargetState as MutableState<Any?>, 0)
            }
            val onSecondAction = remember(actionState, secondTargetState) {
                ToggleFlagsAction(actionState as MutableState<Any?>, secondTargetState as MutableState<Any?>, 1)
            }
            AppUtils.DictionaryEditor(value, languages!!, voices!!, onItemChange, onFirstAction, onSecondAction)
            return
        }
        val language = languageCode!!
        // Accessibility labels for the tap and long-press actions, always built from
        // getLanguageName even when nameMap has an entry.
        val viewLabel = "查看" + getLanguageName(language) + "发音人"
        val removeLabel = "移除" + getLanguageName(language)
        // Keyed on the code as well as the state, so a card reused for another language does not
        // keep the old code.
        val onLongClick = remember(removalState, language) {
            SetStringAction(0, removalState as MutableState<Any?>, language)
        }
        val onClick = remember(openedLanguageState, language) {
            SetStringAction(1, openedLanguageState as MutableState<Any?>, language)
        }
        // Receives the same language and removalState as the long-press action and joins the
        // modifier chain after combinedClickable, before the padding.
        val semanticsBlock = remember(language, removalState) {
            DownloadCancelAction(language, 1, removalState)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .combinedClickable(
                    onClickLabel = viewLabel,
                    role = Role.Button,
                    onLongClickLabel = removeLabel,
                    onLongClick = { onLongClick.run() },
                    onClick = { onClick.run() }
                )
                .then(z0.m_2.b(Modifier, false, semanticsBlock))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconImage(2131034121)
                // A nameMap entry overrides the display name; a missing entry or a null map falls
                // back to getLanguageName.
                val languageLabel = nameMap?.get(language) ?: getLanguageName(language)
                Text(
                    text = languageLabel,
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Both lists default to empty when the language has no entry or the snapshot is null,
            // so the counts below become zero instead of failing.
            var language2 = voicesByLanguage?.get(language) ?: emptyList()
            var language3 = downloadedState!!.value?.getVoicesForLanguageGroup(language) ?: emptyList()
            // Catalog voices of this language that are not installed yet.
            val downloadedCount = remember(language3, language2) {
                // The count is recomputed only when either list changes by equality. For example,
                // if isInstalledVoice is true for one of three catalog voices, the count is 2.
                language3.count { !isInstalledVoice(it, language2) }
            }

            // With nothing installed, the text is 无可用声音 or the download count. Otherwise it is the
            // installed count, with the download count added when that is above zero. For example,
            // 2 installed and 3 downloadable gives 已安装 2 个发音人，可下载 3 个声音.
            val languageDetail = when {
                language2.isEmpty() -> {
                    if (downloadedCount == 0) {
                        "无可用声音"
                    } else {
                        "可下载 $downloadedCount 个声音"
                    }
                }
                downloadedCount > 0 -> {
                    "已安装 ${language2.size} 个发音人，可下载 $downloadedCount 个声音"
                }
                else -> {
                    "已安装 ${language2.size} 个发音人"
                }
            }

            Text(text = languageDetail)
        }
    }
}
