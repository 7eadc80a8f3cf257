/*
 * Each updater captures one draft and, on every edit, passes onChange a copy with a single field
 * replaced. A fresh updater is needed for each new draft, because an old one copies from the draft
 * it captured.
 */
package app.voice.ui

internal fun draftRegexUpdater(
    draft: UserDictionaryDraft,
    onChange: (UserDictionaryDraft) -> Unit
): (Boolean) -> Unit = { regex: Boolean ->
    onChange(draft.copy(regex = regex))
}

internal fun draftPatternUpdater(
    draft: UserDictionaryDraft,
    onChange: (UserDictionaryDraft) -> Unit
): (String) -> Unit = { pattern: String ->
    onChange(draft.copy(pattern = pattern))
}

internal fun draftReplacementUpdater(
    draft: UserDictionaryDraft,
    onChange: (UserDictionaryDraft) -> Unit
): (String) -> Unit = { replacement: String ->
    onChange(draft.copy(replacement = replacement))
}
