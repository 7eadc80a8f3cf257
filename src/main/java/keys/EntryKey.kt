package keys

import app.dictionary.UserDictionaryEntry

/** The key selector of the user-dictionary manager's rows (kind 22): a rule's id. */
class EntryKey(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = (value as UserDictionaryEntry).id
}
