package app.tts.service

import app.langid.AnnotatedText
import app.langid.DigitSpacer
import app.langid.TextCleaner
import app.voice2.VoiceSettings
import pronounce.PronunciationResolver
import tts.vocalizer.TtsService

class TextNormalizer(
    private val service: TtsService,
    private val offset: Int,
    private val lang: String,
    private val settings: VoiceSettings,
    private val resolver: PronunciationResolver,
    private val callback: SpeechCallback
) : (AnnotatedText, Int) -> AnnotatedText {
    override fun invoke(p1: AnnotatedText, p2: Int): AnnotatedText {
        var text = p1
        // The absolute position is offset plus the relative index; offset 10 and p2 3 give 13.
        val i = offset + p2
        val numberMode = settings.numberMode
        val isZho = lang == "zho"
        val isEng = lang == "eng"

        // Only zho and eng go through ModeTextOperator. Other languages get digit spacing only
        // when numberMode is above 0. LanguageOperator runs after either path.
        if (isZho || isEng) {
            text = text.transformText(ModeTextOperator(
                lang, numberMode, resolver, i, callback))
            text = text.transformText(LanguageOperator(
                lang, TtsService.app().languageIndex()))
        } else {
            if (numberMode > 0) {
                text = text.transformText(DigitSpacer(numberMode))
            }
            text = text.transformText(LanguageOperator(
                lang, TtsService.app().languageIndex()))
        }

        if (isEng) {
            text = text.transformText(TextCleaner(2))
        }

        val enginePrefs = settings.enginePrefs
        // Emoji handling is on when the pref is absent.
        text = if (enginePrefs.getBoolean("pronunciation/emoji_enabled", true)) {
            text.transformText(LanguageOperator(0, lang, service))
        } else {
            text.transformText(TextCleaner(1))
        }

        // TextCleaner(3) always runs last, after every other transform.
        return text.transformText(TextCleaner(3))
    }
}
