/*
 * Reads one value from a TtsSettings and returns it as a boxed int, with `mode` choosing which
 * one. Modes 0 to 5 pass rate, pitch or volume through `percentOf` with the same factors
 * `ImportVoiceTask` uses when it loads counters. Any other mode returns speed snapped through
 * `snapToStep`.
 */
package app.voice.ui;

import app.functions.Clock;
import app.voice2.TtsSettings;
import scrolling.HdrPackageParser;
import voiceimport.FlagsHelper;

public final class VoiceMetricsAction implements Clock {
    public final int mode;
    public final TtsSettings settings;

    public VoiceMetricsAction(TtsSettings settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

    @Override
    public final Object run() {
        // Modes 3–5 give the same results as modes 0–2: 0 and 3 give rate, 1 and 4 give pitch, and
        // 2 and 5 give volume.
        return switch (this.mode) {
            case 0 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.rate, 500));
            case 1 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.pitch, 200));
            case 2 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.volume, 100));
            case 3 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.rate, 500));
            case 4 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.pitch, 200));
            case 5 -> FlagsHelper.boxInt(HdrPackageParser.percentOf(this.settings.volume, 100));
            // Speed is not scaled with `percentOf`; it goes through `snapToStep` with a new
            // `L1.h_2(10, 50, 1)` and 5 on each call.
            default -> FlagsHelper.boxInt(VoiceSettingsScreensKt.snapToStep(this.settings.speed, new L1.h_2(10, 50, 1), 5));
        };
    }
}
