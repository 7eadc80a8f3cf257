/*
 * Lays out an icon next to a message: IconImage draws the icon id, then the message goes to
 * E.e2_2.b with a modifier from LayoutWeightFactory.weightElement; both values are fixed at
 * construction.
 */
package app.voice.ui;

import app.ui.layout.LayoutWeightFactory;

public final class MessageContent implements G1.e_2 {

    public final int icon;

    public final String message;

    public MessageContent(int i, String str) {
        this.icon = i;
        this.message = str;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        H.p_2 composer = (H.p_2) obj;
        // Returns before IconImage is called whenever this skip test passes.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.y()) {
            composer.M();
            return kotlin.Unit.INSTANCE;
        }
        int i = this.icon;
        VoiceSettingsScreensKt.IconImage(i, composer, 0);
        T.p_2 modifier = LayoutWeightFactory.weightElement();
        E.e2_2.b(this.message, modifier, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 131068);
        return kotlin.Unit.INSTANCE;
    }
}
