package app.tts.service

import app.langid.AnnotatedText
import app.langid.DigitSpacer
import app.langid.TextNormalizer as TextCleaner
import app.voice2.VoiceSettings
import lookup.DictionaryResult
import tts.vocalizer.TtsService

class TextNormalizer(
    private val service: TtsService,
    private val offset: Int,
    private val lang: String,
    private val settings: VoiceSettings,
    private val resolver: DictionaryResult,
    private val callback: SynthesisState
) : (AnnotatedText, Int) -> AnnotatedText {
    override fun invoke(p1: AnnotatedText, p2: Int): AnnotatedText {
        var text = p1
        // The absolute position is offset plus the relative index; offset 10 and p2 3 give 13.
        val i = offset + p2
        val numberMode = settings.getNumberMode()
        val isZho = lang == "zho"
        val isEng = lang == "eng"

        // Only zho and eng go through NumberTextNormalizer. Other languages get digit spacing only
        // when numberMode is above 0. ModeTextOperator runs after either path.
        if (isZho || isEng) {
            text = text.transformText(NumberTextNormalizer(
                lang, numberMode, resolver, i, callback))
            text = text.transformText(ModeTextOperator(
                lang, TtsService.app().languageIndex()))
        } else {
            if (numberMode > 0) {
                text = text.transformText(DigitSpacer(numberMode))
            }
            text = text.transformText(ModeTextOperator(
                lang, TtsService.app().languageIndex()))
        }

        if (isEng) {
            text = text.transformText(TextCleaner(2))
        }

        // Emoji handling is on when the pref is absent. The switch is stored with the voice
        // settings, where the settings screen writes it.
        text = if (settings.voicePrefs.getBoolean("pronunciation/emoji_enabled", true)) {
            text.transformText(ModeTextOperator(0, lang, service))
        } else {
            text.transformText(TextCleaner(1))
        }

        // TextCleaner(3) always runs last, after every other transform.
        return text.transformText(TextCleaner(3))
    }
}
