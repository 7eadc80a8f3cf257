/*
 * Re-invokes AppUtils.SelectionGroup with the label, options, enabled flag, selection and the
 * dismiss and select callbacks captured at construction, passing along the composer it is given.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import java.util.List;
import java.util.Set;
import tts.vocalizer.support.AppUtils;

public final class ListDialogContent implements G1.e_2 {

    public final String label;

    public final List options;

    public final Set selection;

    public final boolean enabled;

    public final G1.a_2 onDismiss;

    public final Function1 onSelect;

    public final int changedFlags;

    public ListDialogContent(String str, List list, boolean z, Set set, G1.a_2 onDismiss, Function1 onSelect, int i) {
        this.label = str;
        this.options = list;
        this.enabled = z;
        this.selection = set;
        this.onDismiss = onDismiss;
        this.onSelect = onSelect;
        this.changedFlags = i;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        H.p_2 composer = (H.p_2) obj;
        ((Number) obj2).intValue();
        // changedFlags is ORed with 1 before H.d_2.V, so the low bit is always set: a stored 6
        // goes in as 7, and an odd value such as 5 stays 5.
        AppUtils.SelectionGroup(this.label, this.options, this.enabled, this.selection, this.onDismiss, this.onSelect, composer, H.d_2.V(this.changedFlags | 1));
        return kotlin.Unit.INSTANCE;
    }
}
