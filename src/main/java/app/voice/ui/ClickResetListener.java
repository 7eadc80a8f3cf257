/*
 * Click listener that swaps two Compose boolean states, hiding one element and showing another.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import android.view.View;

public final class ClickResetListener implements View.OnClickListener {
    public final MutableState hideState;
    public final MutableState showState;

    public ClickResetListener(MutableState hideState, MutableState showState) {
        this.hideState = hideState;
        this.showState = showState;
    }

    @Override
    public final void onClick(View view) {
        // The order is fixed: `hideState` is cleared before `showState` is set, and each click
        // writes the same pair of values.
        this.hideState.setValue(false);
        this.showState.setValue(true);
    }
}
