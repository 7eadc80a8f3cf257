/*
 * Supplies the body for a selection button over a sorted map of options: it builds, or reuses from
 * the composer's slot, a BackgroundTask bound to the settings, options, key, onSelect, counter and
 * state, and passes it with the fixed selectionButtonContent to E.k1_2.f as the click handler.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function1;
import app.download.BackgroundTask;
import app.voice2.VoiceSettings;
import java.util.SortedMap;

public final class MapSelectContent implements G1.e_2 {

    public final VoiceSettings settings;

    public final SortedMap options;

    public final String key;

    public final Function1 onSelect;

    public final MutableState state;

    public final H.f0_2 counter;

    public MapSelectContent(VoiceSettings voiceSettingsProvider, SortedMap sortedMap, String str, Function1 onSelect, MutableState mutableState, H.f0_2 counter) {
        this.settings = voiceSettingsProvider;
        this.options = sortedMap;
        this.key = str;
        this.onSelect = onSelect;
        this.state = mutableState;
        this.counter = counter;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        H.p_2 composer = (H.p_2) obj;
        // With the low two flag bits equal to 2 and composer.y() true, it calls M and returns
        // before reaching the remembered handler.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.y()) {
            composer.M();
            return kotlin.Unit.INSTANCE;
        }
        composer.R(-1224400529);
        boolean zChangedInstance = composer.h(this.settings) | composer.h(this.options);
        String str = this.key;
        boolean zChanged = zChangedInstance | composer.f(str) | composer.f(this.onSelect);
        boolean zChanged2 = zChanged | composer.f(this.state);
        Object objRememberedValue = composer.H();
        // A new task is built when any of the h or f checks on settings, options, key, onSelect or
        // state is true, or the slot still holds H.l_2.a; otherwise the handler from an earlier
        // pass stays in use.
        if (zChanged2 || objRememberedValue == H.l_2.a) {
            objRememberedValue = new BackgroundTask(this.settings, this.options, str, this.onSelect, this.counter, this.state, 2);
            composer.a0(objRememberedValue);
        }
        G1.a_2 onClick = (G1.a_2) objRememberedValue;
        composer.p(false);
        E.k1_2.f(onClick, null, false, null, null, null, ComposableSingletons.selectionButtonContent, composer, 805306368, 510);
        return kotlin.Unit.INSTANCE;
    }
}
