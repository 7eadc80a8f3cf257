package dictionary

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import app.dictionary.UserDictionaryEntry
import app.voice.ui.ComposeBlock
import app.voice.ui.getLanguageName
import app.voice.ui.voiceDisplayName
import tts.vocalizer.voice.VoiceEntry

/**
 * One user-dictionary rule on the manager page: a card with the rule and where it applies (by
 * [languages] codes and the installed [voices]); a click edits it, a long click asks to delete it.
 */
@Composable
fun DictionaryEntryRow(entry: UserDictionaryEntry, languages: List<*>, voices: List<*>, onEdit: G1.a_2<*>, onDelete: G1.a_2<*>) {
    val languageText = "语言：" + if (entry.allLanguages) "全部" else entry.languages.joinToString("、") { getLanguageName(it) }
    val names = voices.map { it as VoiceEntry }.filter { it.id in entry.voices }.map { it.voiceDisplayName() }
    val voiceText = "声音：" + if (entry.allVoices) "全部" else names.ifEmpty { entry.voices }.joinToString("、")
    Card(Modifier.fillMaxWidth()) { ComposeBlock(onDelete, onEdit, entry, languageText, voiceText, 0).h(this, H.p_2.of(currentComposer), 0) }
}
