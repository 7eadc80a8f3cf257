package app.voice.ui;

import composition.ComposableBlock;

/** The user-dictionary manager's shared block: the text shown while there are no rules. */
public abstract class EntrySingletons {
    public static final ComposableBlock emptyContent = new ComposableBlock(-1406185263, LanguageSettingsContent.EmptyDictionaryItem, false);
}
