/*
 * Captures the arguments of one NavigationSettingRow call. When invoked with a composer, it
 * repeats that call with them, adjusting only the changed flags.
 */
package app.voice.ui;

import kotlin.Unit;
import functions.BinaryFunction;
import functions.NoArgFunction;
import runtime.Flags;
import runtime.UiComposer;

public final class ItemRowComposable implements BinaryFunction {
    public final String title;
    public final String subtitle;
    public final int icon;
    public final boolean enabled;
    public final NoArgFunction onPrimaryAction;
    public final NoArgFunction onSecondaryAction;
    /**
     * changedFlags and defaultFlags are the flag words of the captured call. changedFlags is
     * adjusted in invoke, while defaultFlags is passed on unchanged.
     */
    public final int changedFlags;
    public final int defaultFlags;

    public ItemRowComposable(String title, String subtitle, int icon, boolean enabled, NoArgFunction onPrimaryAction,
            NoArgFunction onSecondaryAction, int changedFlags, int defaultFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.enabled = enabled;
        this.onPrimaryAction = onPrimaryAction;
        this.onSecondaryAction = onSecondaryAction;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        UiComposer composer = (UiComposer) o;
        // The lowest bit is always set on the stored flags before they reach NavigationSettingRow.
        int flags = Flags.updateChangedFlags(changedFlags | 1);
        String title = this.title;
        String subtitle = this.subtitle;
        NoArgFunction onSecondaryAction = this.onSecondaryAction;
        int defaultFlags = this.defaultFlags;
        VoiceSettingsScreensKt.NavigationSettingRow(title, subtitle, icon, enabled, onPrimaryAction, onSecondaryAction,
                composer, flags, defaultFlags);
        return Unit.INSTANCE;
    }
}
