/*
 * Feeds window insets into an InsetsState. Every insets pass updates imeTarget with the type-8
 * insets. imeSource is updated and refresh is called at once only when neither pending nor
 * consumed is set. While pending is set, the latest insets are stored and applied later, either by
 * run (posted on API 30) or by onAnimationEnd, which clear both flags first. The insets are
 * consumed or passed on according to the view's consumes flag.
 */
package app.ui.layout;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import viewcompat.InsetsAnimation;
import viewcompat.InsetsApplyListener;
import viewcompat.InsetsCompat;
import viewcompat.InsetsImpl;

public final class InsetsListener implements Runnable, InsetsApplyListener, View.OnAttachStateChangeListener {

    public final InsetsState view;

    public final int sideFlag;

    public boolean pending;

    public boolean consumed;

    public InsetsCompat pendingCompat;

    public WindowInsets lastInsets;

    public InsetsListener(InsetsState composeView) {
        this.view = composeView;
        // 0 when the view consumes insets, 1 otherwise.
        this.sideFlag = composeView.consumes ? 0 : 1;
    }

    public final InsetsCompat onApplyInsets(View host, InsetsCompat insets) {
        // Stored first so run or onAnimationEnd can apply the newest insets once pending clears.
        this.pendingCompat = insets;
        InsetsState composeView = this.view;
        InsetsImpl impl = insets.impl;
        composeView.imeTarget.update(InsetsConversions.toValues(impl.getInsets(8)));
        if (this.pending) {
            if (Build.VERSION.SDK_INT == 30) {
                // Only on API 30 is a deferred run posted to apply the stored insets.
                host.post(this);
            }
        } else if (!this.consumed) {
            composeView.imeSource.update(InsetsConversions.toValues(impl.getInsets(8)));
            InsetsState.refresh(composeView, insets);
        }
        // Returning CONSUMED stops descendants from receiving these insets; otherwise the same
        // insets are passed on.
        return composeView.consumes ? InsetsCompat.CONSUMED : insets;
    }

    public final void onAnimationEnd(InsetsAnimation animation) {
        this.pending = false;
        this.consumed = false;
        InsetsCompat pendingCompat = this.pendingCompat;
        // A zero type mask or no stored insets leaves both IME values unchanged; the flags and
        // stored insets are still cleared.
        if (animation.impl.typeMask() != 0L && pendingCompat != null) {
            InsetsState composeView = this.view;
            InsetsImpl impl = pendingCompat.impl;
            composeView.imeSource.update(InsetsConversions.toValues(impl.getInsets(8)));
            composeView.imeTarget.update(InsetsConversions.toValues(impl.getInsets(8)));
            InsetsState.refresh(composeView, pendingCompat);
        }
        this.pendingCompat = null;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Requests a fresh insets pass on attach so the listener starts from current values.
        view.requestApplyInsets();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }

    @Override
    public final void run() {
        // Runs only if pending is still set, since onAnimationEnd may already have applied the
        // stored insets and cleared them.
        if (this.pending) {
            this.pending = false;
            this.consumed = false;
            InsetsCompat pendingCompat = this.pendingCompat;
            if (pendingCompat != null) {
                InsetsState composeView = this.view;
                composeView.imeSource.update(InsetsConversions.toValues(pendingCompat.impl.getInsets(8)));
                InsetsState.refresh(composeView, pendingCompat);
                this.pendingCompat = null;
            }
        }
    }
}
