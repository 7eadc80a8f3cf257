package app.voice.ui;

import androidx.compose.runtime.MutableState;

public final class ActionRunner implements G1.a_2, Runnable {

    public final int variant;

    public final G1.a_2 action;

    public final Object first;

    public final Object second;

    public ActionRunner(G1.a_2 action, int i) {
        this.variant = i;
        this.action = action;
        this.first = null;
        this.second = null;
    }

    /**
     * Variants 7, 8 and 10 act on two values: 7 shows the message second over the activity first, 8
     * gives the settings screen's state second the app first's voices and refresh state, 10 hands
     * second to the callback first.
     */
    public ActionRunner(Object first, int i, Object second) {
        this.variant = i;
        this.action = null;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        a();
    }

    /**
     * Only variants 3 and 4 accept a null action. Every other variant of the one-action constructor
     * calls it directly and throws NullPointerException on null. Variants 2, 7, 8 and 10 return
     * kotlin.Unit.INSTANCE, and the rest return TRUE.
     */
    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                this.action.a();
                return Boolean.TRUE;
            case 1:
                this.action.a();
                return Boolean.TRUE;
            case 2:
                this.action.a();
                return kotlin.Unit.INSTANCE;
            case 3:
                G1.a_2 optionalAction = this.action;
                if (optionalAction != null) {
                    optionalAction.a();
                }
                return Boolean.TRUE;
            case 4:
                G1.a_2 optionalAction2 = this.action;
                if (optionalAction2 != null) {
                    optionalAction2.a();
                }
                return Boolean.TRUE;
            case 5:
                this.action.a();
                return Boolean.TRUE;
            case 6:
                this.action.a();
                return Boolean.TRUE;
            case 7:
                android.widget.Toast.makeText((android.app.Activity) first, (String) second, android.widget.Toast.LENGTH_SHORT).show();
                return kotlin.Unit.INSTANCE;
            case 8: {
                tts.vocalizer.VocalizerApp app = (tts.vocalizer.VocalizerApp) first;
                ((MutableState) second).setValue(new EngineUiState(app.repo().get().getVoices(), app.isRefreshing(), app.getRefreshMessage()));
                return kotlin.Unit.INSTANCE;
            }
            case 10:
                ((kotlin.jvm.functions.Function1) first).invoke(second);
                return kotlin.Unit.INSTANCE;
            default:
                this.action.a();
                return Boolean.TRUE;
        }
    }
}
