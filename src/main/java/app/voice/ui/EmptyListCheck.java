/*
 * a() reads items.isEmpty() once to decide whether to touch toggle and again for the result. An
 * empty list therefore leaves toggle alone and returns false.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import java.util.List;

/**
 * Reports whether the list has items; when it does, flips (kind 0) or sets (other kinds) the toggle.
 */
public final class EmptyListCheck implements G1.a_2 {
    public final int kind;
    public final List items;
    public final MutableState toggle;

    public EmptyListCheck(List items, MutableState toggle, int kind) {
        this.kind = kind;
        this.items = items;
        this.toggle = toggle;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: {
                List l = items;
                boolean empty = l.isEmpty();
                if (!empty) {
                    boolean current = VoiceSettingsScreensKt.getBooleanValue(toggle);
                    // Kind 0 writes the negation of what getBooleanValue read; example: toggle
                    // true and a one-item list give setToggle(toggle, false) and a result of true.
                    VoiceSettingsScreensKt.setToggle(toggle, !current);
                }
                return Boolean.valueOf(!items.isEmpty());
            }
            default: {
                List l2 = items;
                boolean empty2 = l2.isEmpty();
                if (!empty2) {
                    // Other kinds only ever write true, so they never clear the toggle.
                    VoiceSettingsScreensKt.setToggle(toggle, true);
                }
                return Boolean.valueOf(!items.isEmpty());
            }
        }
    }
}
