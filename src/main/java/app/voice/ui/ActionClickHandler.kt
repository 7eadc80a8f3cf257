/*
 * Serves as a one-argument callback whose behaviour kind selects. Kind 0 takes a
 * UserDictionaryEntry, copies all of its fields into a UserDictionaryDraft, stores that draft in
 * stateString, sets stateBool to false and switches dictionaryOn on. Any other kind takes a
 * Button, installs a ClickResetListener over the same two states and, if dictionaryOn already
 * holds true, posts a ViewAction to the button.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import android.widget.Button
import app.dictionary.UserDictionaryEntry
import views.ViewAction

class ActionClickHandler(
    val stateString: MutableState<Any?>,
    val stateBool: MutableState<Any?>,
    val dictionaryOn: MutableState<Any?>,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                val entry = p1 as UserDictionaryEntry

                val draft = UserDictionaryDraft(
                    id = entry.id,
                    pattern = entry.pattern,
                    regex = entry.regex,
                    replacement = entry.replacement,
                    allLanguages = entry.allLanguages,
                    languages = entry.languages,
                    allVoices = entry.allVoices,
                    voices = entry.voices
                )

                stateString.value = draft

                stateBool.value = false
                setDictionaryOn(dictionaryOn, true)
                return Unit
            }
            else -> {
                val button = p1 as Button
                button.setOnClickListener(ClickResetListener(stateString, stateBool))

                // dictionaryOn.value must be a non-null Boolean here, because the cast fails for
                // any other value.
                if (dictionaryOn.value as Boolean) {
                    button.post(ViewAction(button, 9, dictionaryOn))
                }
                return Unit
            }
        }
    }
}
