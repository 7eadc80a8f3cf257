/*
 * Supplies the body for a button that acts on one user dictionary entry: the click handler is a
 * DeleteEntryAction built from the pending state, the entry, the store, the entries callback and
 * the dialog state, and it goes with the fixed entryOptionButtonContent to E.k1_2.f. The handler
 * is kept in the composer's slot between passes.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function1;
import app.dictionary.UserDictionaryEntry;
import app.dictionary.UserDictionaryStore;
import app.download.DeleteEntryAction;

public final class OptionContent implements G1.e_2 {

    public final MutableState pendingState;

    public final UserDictionaryEntry entry;

    public final UserDictionaryStore store;

    public final Function1 onEntriesChange;

    public final MutableState dialogState;

    public OptionContent(MutableState mutableState, UserDictionaryEntry userDictionaryEntry, UserDictionaryStore userDictionaryStore, Function1 onEntriesChange, MutableState mutableState2) {
        this.pendingState = mutableState;
        this.entry = userDictionaryEntry;
        this.store = userDictionaryStore;
        this.onEntriesChange = onEntriesChange;
        this.dialogState = mutableState2;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        H.p_2 composer = (H.p_2) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composer.y()) {
            composer.M();
            return kotlin.Unit.INSTANCE;
        }
        composer.R(-1224400529);
        // The handler is rebuilt when any f or h check on the five captured values is true or the
        // slot holds H.l_2.a; with every check false an earlier handler stays in use, so a new
        // entry or store reaches the click only through these checks.
        boolean zChanged = composer.f(this.pendingState) | composer.h(this.entry) | composer.h(this.store) | composer.f(this.onEntriesChange);
        MutableState mutableState = this.dialogState;
        boolean zChanged2 = zChanged | composer.f(mutableState);
        Object objRememberedValue = composer.H();
        if (zChanged2 || objRememberedValue == H.l_2.a) {
            DeleteEntryAction action = new DeleteEntryAction(this.pendingState, this.entry, this.store, this.onEntriesChange, mutableState, 1);
            composer.a0(action);
            objRememberedValue = action;
        }
        G1.a_2 onClick = (G1.a_2) objRememberedValue;
        composer.p(false);
        E.k1_2.f(onClick, null, false, null, null, null, ComposableSingletons.entryOptionButtonContent, composer, 805306368, 510);
        return kotlin.Unit.INSTANCE;
    }
}
