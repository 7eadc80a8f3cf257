/*
 * Holds the arguments of one VoiceEntryActions call and replays that call from i with the composer
 * given as arg1. As in ToggleSectionLambda, the flags are always d_2.V(1), whatever int the
 * constructor receives.
 */
package app.voice.ui;

import G1.a_2;
import G1.e_2;
import H.d_2;
import H.p_2;
import tts.vocalizer.voice.VoiceEntry;

public final class VoiceEntryLambda implements e_2 {
    public final VoiceEntry $entry;
    public final boolean $isSelected;
    public final T.p_2 $modifier;
    public final a_2 $onDelete;
    public final a_2 $onSelect;
    public final a_2 $onTest;

    public VoiceEntryLambda(VoiceEntry entry, boolean isSelected, T.p_2 modifier, a_2 onSelect, a_2 onDelete, a_2 onTest, int changed) {
        this.$entry = entry;
        this.$isSelected = isSelected;
        this.$modifier = modifier;
        this.$onSelect = onSelect;
        this.$onDelete = onDelete;
        this.$onTest = onTest;
    }

    @Override
    public final Object i(Object arg1, Object arg2) {
        // arg2 is never read, and arg1 must be a p_2.
        p_2 composer = (p_2) arg1;
        int updatedChanged = d_2.V(1);
        VoiceEntry voiceEntry = this.$entry;
        a_2 onDelete = this.$onDelete;
        a_2 onTest = this.$onTest;
        // Passes the captured values in constructor order, entry through onTest, then appends the
        // composer and the flags.
        VoiceSettingsScreensKt.VoiceEntryActions(voiceEntry, this.$isSelected, this.$modifier, this.$onSelect, onDelete, onTest, composer, updatedChanged);
        return kotlin.Unit.INSTANCE;
    }
}
