/*
 * Implements the two-argument call i for screen content. It casts p1 to H.p_2 and reads a Number
 * of flags from p2. The default kind builds a kind-0 instance of this same class and hands it,
 * through P.f_2.b, to ThemeKt.ApplyTheme.
 */
package app.voice.ui;

import android.app.Activity;

/**
 * Activity content: kind 0 is the settings screen, other kinds wrap it in the app theme.
 */
public final class ActivityContentLambda implements G1.e_2 {
    public final Activity activity;
    public final int kind;

    public ActivityContentLambda(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object i(Object p1, Object p2) {
        switch (kind) {
            case 0: {
                H.p_2 comp = (H.p_2) p1;
                // Example: flags 6 give 6 & 3 = 2, so comp.M() runs in place of the screen when
                // comp.y() is true; flags 0, 1 or 3 always reach SettingsScreen.
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    VoiceSettingsScreensKt.SettingsScreen(activity, null, comp, 0);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    // The content passed on is a kind-0 instance with the same activity, so it
                    // calls SettingsScreen when drawn; the int is a fixed key.
                    P.a_2 themedContent = P.f_2.b(
                            -1909368915,
                            new ActivityContentLambda(activity, 0),
                            comp);
                    ThemeKt.ApplyTheme(themedContent, comp, 6);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
