/*
 * Captures the arguments of one SwitchSettingRow call, including the checked state and its change
 * callback. When invoked with a composer, it repeats that call with those values.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import functions.BinaryFunction;
import runtime.Flags;
import runtime.UiComposer;

public final class SettingsRowComposable implements BinaryFunction {
    public final String title;
    public final String subtitle;
    public final int icon;
    public final boolean checked;
    public final boolean enabled;
    public final Function1 onCheckedChange;
    public final int changedFlags;
    /**
     * defaultFlags goes to SwitchSettingRow untouched, while changedFlags is altered in invoke
     * before use.
     */
    public final int defaultFlags;

    public SettingsRowComposable(String title, String subtitle, int icon, boolean checked, boolean enabled,
            Function1 onCheckedChange, int changedFlags, int defaultFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.checked = checked;
        this.enabled = enabled;
        this.onCheckedChange = onCheckedChange;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        UiComposer composer = (UiComposer) o;
        // The lowest bit is always set on the stored flags before they reach SwitchSettingRow.
        int flags = Flags.updateChangedFlags(changedFlags | 1);
        String title = this.title;
        String subtitle = this.subtitle;
        Function1 onCheckedChange = this.onCheckedChange;
        int defaultFlags = this.defaultFlags;
        VoiceSettingsScreensKt.SwitchSettingRow(title, subtitle, icon, checked, enabled, onCheckedChange, composer,
                flags, defaultFlags);
        return Unit.INSTANCE;
    }
}
