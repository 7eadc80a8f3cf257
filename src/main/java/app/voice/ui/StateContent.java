/*
 * Re-invokes AppUtils.DictionaryEditor with the draft, both entry lists, the callback and the two
 * actions captured at construction, passing along the composer it receives.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import java.util.List;
import tts.vocalizer.support.AppUtils;

public final class StateContent implements G1.e_2 {

    public final UserDictionaryDraft draft;

    public final List entries;

    public final List otherEntries;

    public final Function1 callback;

    public final G1.a_2 primaryAction;

    public final G1.a_2 secondaryAction;

    public StateContent(UserDictionaryDraft appUiState, List list, List list2, Function1 callback, G1.a_2 primaryAction, G1.a_2 secondaryAction, int i) {
        this.draft = appUiState;
        this.entries = list;
        this.otherEntries = list2;
        this.callback = callback;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        H.p_2 composer = (H.p_2) obj;
        ((Number) obj2).intValue();
        // The flags argument is the constant 3073 sent through H.d_2.V, so every call passes the
        // same flags whatever the caller's changed bits.
        AppUtils.DictionaryEditor(this.draft, this.entries, this.otherEntries, this.callback, this.primaryAction, this.secondaryAction, composer, H.d_2.V(3073));
        return kotlin.Unit.INSTANCE;
    }
}
