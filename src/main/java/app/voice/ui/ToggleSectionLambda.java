/*
 * Holds the arguments of one DiagnosticsSection call and replays that call from i with the
 * composer given as arg1. i always passes d_2.V(1) as the flags, whatever int the constructor
 * received.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import G1.a_2;
import G1.e_2;
import H.d_2;
import H.p_2;

public final class ToggleSectionLambda implements e_2 {
    public final boolean $checked;
    public final Function1 $description;
    public final a_2 $onCheckedChange;
    public final a_2 $onInfo;

    public ToggleSectionLambda(boolean checked, Function1 description, a_2 onCheckedChange, a_2 onInfo, int changed) {
        this.$checked = checked;
        this.$description = description;
        this.$onCheckedChange = onCheckedChange;
        this.$onInfo = onInfo;
    }

    @Override
    public final Object i(Object arg1, Object arg2) {
        // arg2 is never read, and arg1 must be a p_2.
        p_2 composer = (p_2) arg1;
        int updatedChanged = d_2.V(1);
        a_2 onCheckedChange = this.$onCheckedChange;
        a_2 onInfo = this.$onInfo;
        VoiceSettingsScreensKt.DiagnosticsSection(this.$checked, this.$description, onCheckedChange, onInfo, composer, updatedChanged);
        return kotlin.Unit.INSTANCE;
    }
}
