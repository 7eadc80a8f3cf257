package app.voice.ui;

import android.view.View;

/**
 * Click listener with the same effect as ToggleFlagsAction modes 2 and above: hideState off,
 * showState on.
 */
public final class ClickResetListener implements View.OnClickListener {
    public final H.b0_2 hideState;
    public final H.b0_2 showState;

    public ClickResetListener(H.b0_2 hideState, H.b0_2 showState) {
        this.hideState = hideState;
        this.showState = showState;
    }

    @Override
    public final void onClick(View view) {
        this.hideState.setValue(false);
        this.showState.setValue(true);
    }
}
