/*
 * Captures every argument of one OptionRow call so that i can repeat that call later with the
 * composer it receives as arg1. Before use, the captured changed flags get their low bit set, and
 * the default mask is passed through unchanged.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import G1.e_2;
import H.d_2;
import H.p_2;
import L1.h_2;

public final class OptionRowLambda implements e_2 {
    public final Function1 $action;
    public final int $chevronRes;
    public final h_2 $enabled;
    public final Function1 $icon;
    public final String $subtitle;
    public final String $title;
    public final int $intValue;
    public final int $$changed;
    public final int $$default;

    public OptionRowLambda(String title, int chevronRes, h_2 enabled, int intValue, Function1 icon, String subtitle, Function1 action, int changed, int defaults) {
        this.$title = title;
        this.$chevronRes = chevronRes;
        this.$enabled = enabled;
        this.$intValue = intValue;
        this.$icon = icon;
        this.$subtitle = subtitle;
        this.$action = action;
        this.$$changed = changed;
        this.$$default = defaults;
    }

    @Override
    public final Object i(Object arg1, Object arg2) {
        // arg2 is never read, and arg1 must be a p_2 or the cast throws ClassCastException.
        p_2 composer = (p_2) arg1;
        // Sets bit 0 on the captured flags before d_2.V, so 4 becomes 4 | 1 = 5, and a value that
        // is already odd stays the same.
        int updatedChanged = d_2.V(this.$$changed | 1);
        String title = this.$title;
        h_2 enabled = this.$enabled;
        Function1 action = this.$action;
        int defaults = this.$$default;
        // icon and action are both Function1, so swapping them still compiles. Keep the positional
        // order.
        VoiceSettingsScreensKt.OptionRow(title, this.$chevronRes, enabled, this.$intValue, this.$icon, this.$subtitle, action, composer, updatedChanged, defaults);
        return kotlin.Unit.INSTANCE;
    }
}
