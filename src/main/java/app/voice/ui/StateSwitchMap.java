/*
 * Builds lookup tables from enum ordinals to small case numbers when the class loads: ON_RESUME
 * maps to 1, ON_PAUSE to 2, and every other event to 0.
 */
package app.voice.ui;

import androidx.lifecycle.Lifecycle;
import app.langid.PackState;

public abstract class StateSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        // Sized by the enum's current value count so any ordinal is a valid index; each
        // NoSuchFieldError catch leaves that constant's slot at 0 instead of failing class setup.
        int[] iArr = new int[Lifecycle.Event.values().length];
        try {
            iArr[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = iArr;
        int[] iArr2 = new int[PackState.values().length];
        try {
            iArr2[3] = 1;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            iArr2[4] = 2;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            iArr2[5] = 3;
        } catch (NoSuchFieldError unused5) {
        }
    }
}
