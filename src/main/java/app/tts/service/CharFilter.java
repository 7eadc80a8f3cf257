/*
 * Code-point predicate chosen by kind: kind 0 accepts a code point only when LanguageUtils finds a
 * language for it, and any other kind accepts letters.
 */
package app.tts.service;

import java.util.Set;
import java.util.function.IntPredicate;

import app.langid.TextSegmenter;
import lang.util.LanguageUtils;
import tts.vocalizer.TtsService;

public final class CharFilter implements IntPredicate {
    public final int kind;

    public CharFilter(int n) {
        this.kind = n;
    }

    @Override
    public final boolean test(int n) {
        switch (this.kind) {
            default: {
                // Every kind other than 0, negative ones included, uses Character.isLetter.
                return Character.isLetter(n);
            }
            case 0: {
                int flags = TtsService.flags;
                Set entries = TextSegmenter.Companion.getMarkCategories();
                return LanguageUtils.Companion.languageForCodePoint(n) != null;
            }
        }
    }
}
