package app.voice2;

import scrolling.HdrPackageParser;
import util.NumberUtils;

public final class TtsSettings {
    public static final TtsSettings DEFAULT;
    public final int pitch;
    public final int rate;
    public final int speed;
    public final int volume;

    public TtsSettings(boolean rounded, int rate, int pitch, int volume, int speed) {
        int clampedRate;
        // With rounded, rate and pitch go through snapToStep with limits 500 and 200; otherwise
        // they are only clamped.
        if (rounded) {
            clampedRate = HdrPackageParser.snapToStep(rate, 500, 5);
        } else {
            clampedRate = NumberUtils.coerceIn(rate, 0, 500);
        }
        this.rate = clampedRate;
        this.pitch = rounded ? HdrPackageParser.snapToStep(pitch, 200, 2) : NumberUtils.coerceIn(pitch, 0, 200);
        // Volume always uses snapToStep with limit 100, whatever rounded is.
        this.volume = HdrPackageParser.snapToStep(volume, 100, 1);
        // speed is snapped to the nearest multiple of 5 within 10..50
        this.speed = NumberUtils.coerceIn((NumberUtils.coerceIn(speed, 10, 50) + 2) / 5 * 5, 10, 50);
    }

    static {
        DEFAULT = new TtsSettings(true, 100, 100, 80, 10);
    }

    public final float getSpeed() {
        // Speed is stored in tenths, so 10..50 maps to 1.0..5.0.
        return speed / 10.0f;
    }
}
