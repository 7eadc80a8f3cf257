/*
 * Deferred renderer for a language dropdown. It keeps every `LanguageDropdown` argument, including
 * the options list, the selected item, a hint and the selection callback, and passes them on
 * unchanged when invoked with a composer.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import java.util.List;

import app.functions.BinaryFunction;
import voiceimport.FlagsHelper;

public final class VoiceDialogCallback implements BinaryFunction {
    public final String title;
    public final String subtitle;
    /**
     * The options list is passed straight through to the dropdown.
     */
    public final List options;
    public final Object selected;
    public final String hint;
    public final Function1 onSelect;
    public final int changed;

    public VoiceDialogCallback(String title, String subtitle, List options, Object selected, String hint, Function1 onSelect, int changed) {
        this.title = title;
        this.subtitle = subtitle;
        this.options = options;
        // Typed as Object, so the dropdown decides how it is matched against `options`.
        this.selected = selected;
        this.hint = hint;
        this.onSelect = onSelect;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object changedInt) {
        // The first argument must be the composer object; the second is only unboxed, so a
        // non-Integer throws ClassCastException and a null throws NullPointerException.
        H.p_2 composer = (H.p_2) obj;
        ((Integer) changedInt).intValue();
        // The stored changed bits are ORed with 1 before they are passed on.
        VoiceSettingsScreensKt.LanguageDropdown(this.title, this.subtitle, this.options, this.selected, this.hint, this.onSelect, composer, FlagsHelper.updateChangedFlags(this.changed | 1));
        return kotlin.Unit.INSTANCE;
    }
}
