/*
 * Zero-argument factory whose result depends on kind, set once at construction. Kinds 4 to 24
 * except 21, and any unlisted kind, pass Boolean.FALSE or null with V_2.i to d_2.J. Kind 21
 * returns Unit, kind 3 returns null, kind 2 returns System.nanoTime, kind 1 returns a main-looper
 * Handler, and kind 0 returns SystemClock.elapsedRealtime. Each call builds a new result and keeps
 * nothing between calls.
 */
package app.tts.service;

import H.V_2;
import H.d_2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.voice.ui.UiLocals;
import app.voice.ui.VoiceSettingsScreensKt;

import java.util.LinkedHashMap;

import tts.vocalizer.TtsService;

public final class DefaultsSupplier implements G1.a_2 {
    public final int kind;

    public DefaultsSupplier(int n) {
        this.kind = n;
    }

    @Override
    public final Object a() {
        // null goes with kinds 7, 9, 16, 20, 22 and 23; Boolean.FALSE goes with kinds 4, 5, 6, 8,
        // 10 to 15, 17, 18, 19, 24 and the default.
        switch (this.kind) {
            default: {
                // The default covers any kind above 24 or below 0 and gives the same result as
                // kind 24.
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 24: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 23: {
                return d_2.J(null, V_2.i);
            }
            case 22: {
                return d_2.J(null, V_2.i);
            }
            case 21: {
                LinkedHashMap languageNames = VoiceSettingsScreensKt.languageNames;
                // Always returns kotlin.Unit.INSTANCE. The languageNames read does not affect the result.
                return kotlin.Unit.INSTANCE;
            }
            case 20: {
                return d_2.J(null, V_2.i);
            }
            case 19: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 18: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 17: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 16: {
                return d_2.J(null, V_2.i);
            }
            case 15: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 14: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 13: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 12: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 11: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 10: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 9: {
                return d_2.J(null, V_2.i);
            }
            case 8: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 7: {
                return d_2.J(null, V_2.i);
            }
            case 6: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 5: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 4: {
                return d_2.J(Boolean.FALSE, V_2.i);
            }
            case 3: {
                H.y_2 current = UiLocals.CURRENT;
                // Kind 3 returns null whatever UiLocals.CURRENT holds.
                return null;
            }
            case 2: {
                // Boxed to Long; the nanosecond clock has an arbitrary origin, so only differences
                // between two readings mean anything.
                return System.nanoTime();
            }
            case 1: {
                int flags = TtsService.flags;
                // A new Handler on every call; work posted to it runs on the main thread.
                return new Handler(Looper.getMainLooper());
            }
            // Kind 0's empty label ends the switch, so it reaches the return below.
            case 0: 
        }
        int flags = TtsService.flags;
        // Milliseconds since boot, including deep sleep, boxed to Long.
        return SystemClock.elapsedRealtime();
    }
}
