package app.tts.service

import common.Slots
import lookup.DictionaryResult
import org.junit.Assert.assertEquals
import org.junit.Test

/** Numbers read as words, as the service's number step rewrites Chinese and English text. */
class NumbersTest {
    private fun words(lang: String, text: String) =
        NumberTextNormalizer(lang, 4, DictionaryResult(Slots(null, text, null), emptyList(), emptyMap()) { _, _, _ -> null }, 0, SynthesisState(0, null))(text, 0)

    @Test
    fun numbersDatesTimesMoneyAndPhonesAreSpokenAsWords() {
        assertEquals("今年二零二四年五月一日下午三点三十分，共两个人一万元", words("zho", "今年2024年5月1日下午3:30，共2个人10000元"))
        assertEquals("价格十二点五零元，增长百分之三十五，电话一三八一二三四五六七八", words("zho", "价格¥12.50，增长35%，电话13812345678"))
        assertEquals(
            "On May first twenty twenty four at three thirty it costs twelve point five zero dollars, thirty five percent of " +
                "one million two hundred thirty four thousand five hundred sixty seven",
            words("eng", "On 2024-05-01 at 3:30 it costs \$12.50, 35% of 1,234,567"),
        )
        // Plain numbers are left to the engine, codes spelled, longer plain ones split into digits, impossible dates kept.
        assertEquals("I have 2 cats, code one two three four five six since 2023-02-30", words("eng", "I have 2 cats, code 123456 since 2023-02-30"))
        assertEquals("号码1 2 3 4 5 6", words("zho", "号码123456"))
    }
}
