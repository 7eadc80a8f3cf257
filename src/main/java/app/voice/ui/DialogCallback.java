/*
 * Deferred renderer for a section header. It stores a title, subtitle, description and click
 * action, and on `invoke` draws them with `SectionHeader` using the composer passed in as the
 * first argument.
 */
package app.voice.ui;

import app.functions.BinaryFunction;
import app.functions.Clock;
import voiceimport.FlagsHelper;

public final class DialogCallback implements BinaryFunction {
    public final String title;
    public final String subtitle;
    public final String description;
    public final Clock onClick;

    public DialogCallback(String title, String subtitle, String description, Clock onClick, int changed) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object obj, Object changedInt) {
        // The first argument must be the composer object and the second an Integer; any other
        // types throw ClassCastException.
        H.p_2 composer = (H.p_2) obj;
        ((Integer) changedInt).getClass();
        // The flags given to `SectionHeader` come from a fixed constant, so the constructor's
        // `changed` argument has no effect here.
        VoiceSettingsScreensKt.SectionHeader(this.title, this.subtitle, this.description, this.onClick, composer, FlagsHelper.updateChangedFlags(385));
        return kotlin.Unit.INSTANCE;
    }
}
