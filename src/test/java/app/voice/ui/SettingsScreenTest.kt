/*
 * Drives the settings UI under Robolectric, walking from the languages home page into each
 * sub-page and back. Every step waits for a node tagged "page:<route>", so a test moves on only
 * once the target page is composed. The page, open and back helpers wrap that wait around a
 * scroll-and-click or a press of the in-page back control. The language test seeds the app's voice
 * repository and notifies the app before it checks the pages that list voices.
 */
package app.voice.ui

import android.widget.Button
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tts.vocalizer.VocalizerApp
import tts.vocalizer.ui.QuickControlActivity
import tts.vocalizer.ui.TtsPreferenceActivity
import tts.vocalizer.voice.VoiceEntry

/** The settings screen's pages: each opens from its control and closes with back. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<QuickControlActivity>()

    private fun page(route: String) {
        // waitUntil polls until at least one node has the tag, so a wrong route shows up as a
        // timeout rather than as a failed assertion.
        rule.waitUntil { rule.onAllNodes(hasTestTag("page:$route")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun open(text: String, route: String) {
        // The list is scrolled first, so a row that starts off screen is brought into view before
        // onNodeWithText looks for it.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
        page(route)
    }

    private fun back(route: String) {
        // Uses the page's own control tagged "back", not the system back key.
        rule.onNodeWithTag("back").performClick()
        page(route)
    }

    private fun more() = rule.onNodeWithContentDescription("更多选项").performClick()

    @Test
    fun bothActivitiesOpenOnTheHomePage() {
        // The rule's activity must start on the languages route, list English and reach the
        // add-language entry by scrolling.
        page("languages")
        rule.onNodeWithText("英语").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag("add-language-entry"))
        // A second activity must land on the same home route; use closes its scenario after the
        // wait.
        ActivityScenario.launch(TtsPreferenceActivity::class.java).use { page("languages") }
    }

    @Test
    fun moreOptionsOpensItsPages() {
        // Each pair is a more-options row and the route it opens; every round starts at home, so
        // it backs out twice, first to more-options and then to languages.
        for ((row, route) in listOf("语言检测设置" to "language-detection", "发音设置" to "pronunciation", "应用诊断" to "diagnostics", "关于" to "about")) {
            more()
            open(row, route)
            back("more-options")
            back("languages")
        }
        more()
        page("more-options")
        // The general-settings entry is a classic Button found by tag in the window's view tree,
        // not a Compose node, so it is clicked directly on the UI thread.
        rule.runOnUiThread { rule.activity.window.decorView.findViewWithTag<Button>("general-settings-entry").performClick() }
        page("general-settings")
        back("more-options")
    }

    @Test
    fun userDictionaryPagesOpenFromPronunciation() {
        more()
        open("发音设置", "pronunciation")
        // The add button opens the editor on its new-entry route; the language and voice pickers
        // each return to that route, and back then unwinds the manager and pronunciation pages in
        // order.
        open("用户词典管理", "dictionary-manager")
        rule.onNodeWithTag("dictionary-add").performClick()
        page("dictionary-editor:new")
        rule.onNodeWithTag("dictionary-languages").performClick()
        page("dictionary-language")
        back("dictionary-editor:new")
        rule.onNodeWithTag("dictionary-voices").performClick()
        page("dictionary-voice")
        back("dictionary-editor:new")
        back("dictionary-manager")
        back("pronunciation")
    }

    @Test
    fun languagePagesShowTheirVoicesAndTheHomeVoicesParameters() {
        val app = rule.activity.application as VocalizerApp
        app.repo().addVoices(listOf(VoiceEntry("eng-river", "eng", "USA", "river", "cf", "", null, 22050, 100, "compact")))
        // The compact English voice goes straight into the repository, and the app is notified
        // before the home page is checked for the voice-rate control.
        app.notifyRefreshChanged()
        page("languages")
        rule.onNodeWithTag("voice-rate").assertExists()
        open("英语", "language:eng")
        // The row label joins the capitalized voice name with its compact label; a long press
        // opens a menu whose edit-parameters item leads to voice:<id>.
        rule.onNodeWithText("River（压缩）").performTouchInput { longClick() }
        rule.onNodeWithText("编辑参数").performClick()
        page("voice:eng-river")
        back("language:eng")
        back("languages")
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag("add-language-entry"))
        rule.onNodeWithTag("add-language-entry").performClick()
        // German opens add-voice under its three-letter code, and back from there returns straight
        // to languages.
        open("德语", "add-voice:deu")
        back("languages")
    }
}
