/*
 * Answers the two text-to-speech engine requests that Android sends as intents: the voice data
 * check and the sample text lookup. The check builds its available and unavailable voice lists
 * from the current repo snapshot. The sample lookup picks a greeting by the three-letter language
 * code. Any other action is cancelled, and the activity finishes on every path.
 */
package tts.vocalizer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import app.langid.LanguageTags

class TtsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val i = intent
        when (i?.action) {

            TextToSpeech.Engine.ACTION_CHECK_TTS_DATA -> {
                // The application instance must be set before this request arrives; if it is not,
                // error throws IllegalStateException.
                val app = VocalizerApp.instance ?: error("VocalizerApp is not initialized")
                val repo = app.repo()

                val snapshot = repo.get()

                // Each voice becomes a lang3-country3 tag, and duplicates are dropped, so two
                // voices with the same language and country, such as deu and DEU, give a single
                // deu-DEU.
                val available = snapshot.voices
                    .map { "${it.lang3}-${it.country3}" }
                    .distinct()

                // PASS only when the snapshot holds at least one voice; the framework reads it
                // from the result code.
                val status = if (snapshot.voices.isNotEmpty()) {
                    TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
                } else {
                    TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL
                }
                val out = Intent().apply {
                    putExtra("dataStatus", status)
                    putStringArrayListExtra(
                        TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
                        ArrayList<String>(available)
                    )
                    // This list is fixed, minus any voice that the snapshot holds.
                    putStringArrayListExtra(
                        TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES,
                        ArrayList<String>(listOf("eng-USA") - available.toSet())
                    )
                }

                // The status is used both as the result code and as the dataStatus extra, so the
                // two always agree.
                setResult(status, out)
            }

            TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT -> {
                // The language extra may be missing, in which case lang3 is null.
                val lang3 = i.getStringExtra("language")

                // If splitLocaleTag returns null or an empty list, eng is used, and eng reaches
                // the English fallback below.
                val tag = LanguageTags.splitLocaleTag(lang3)?.getOrNull(0) ?: "eng"
                // Any code not listed, eng included, gets the English text with the counting
                // prefix; zho and yue share one text, as do nob and nno.
                val text = when (tag) {
                    "deu" -> "Hallo, wie ist das Wetter heute?"
                    "fra" -> "Bonjour, quel temps fait-il aujourd'hui ?"
                    "spa" -> "Hola, ¿qué tiempo hace hoy?"
                    "ita" -> "Ciao, che tempo fa oggi?"
                    "vie" -> "Xin chào, thời tiết hôm nay thế nào?"
                    "jpn" -> "こんにちは。今日はいい天気ですね。"
                    "hin" -> "नमस्ते, आज मौसम कैसा है?"
                    "kor" -> "안녕하세요, 오늘 날씨가 좋네요."
                    "zho" -> "你好,今天天气怎么样?"
                    "yue" -> "你好,今天天气怎么样?"
                    "ell" -> "Γεια σας, τι καιρό κάνει σήμερα;"
                    "heb" -> "שלום, מה המזג אוויר היום?"
                    "tur" -> "Merhaba, bugün hava nasıl?"
                    "rus" -> "Привет, как дела сегодня?"
                    "ara" -> "مرحبا، كيف الطقس اليوم؟"
                    "fin" -> "Hei, millainen sää tänään on?"
                    "ukr" -> "Привіт, яка сьогодні погода?"
                    "tha" -> "สวัสดี วันนี้อากาศเป็นอย่างไร"
                    "nld" -> "Hallo, hoe is het weer vandaag?"
                    "pol" -> "Cześć, jaka dziś pogoda?"
                    "swe" -> "Hej, hur är vädret idag?"
                    "ces" -> "Ahoj, jaké je dnes počasí?"
                    "por" -> "Olá, como está o tempo hoje?"
                    "ron" -> "Bună, cum este vremea azi?"
                    "nob" -> "Hei, hvordan er været i dag?"
                    "nno" -> "Hei, hvordan er været i dag?"
                    "dan" -> "Hej, hvordan er vejret i dag?"
                    "hun" -> "Sziasztok, milyen az idő ma?"
                    else -> "1, 2, 3, 4, 5. Hello, how are you today?"
                }

                val intent = Intent().putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, text)
                // LANG_AVAILABLE is returned for every language, including those that only got the
                // fallback text.
                setResult(TextToSpeech.LANG_AVAILABLE, intent)
            }

            else -> setResult(RESULT_CANCELED)
        }
        // The activity finishes right after setting its result, on every branch.
        finish()
    }
}
