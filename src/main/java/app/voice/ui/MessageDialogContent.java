/*
 * i casts p1 to H.p_2 and reads flags from p2, then draws text with E.e2_2.b. Kinds 0, 1 and every
 * kind above 3 do exactly the same thing. Kind 2 passes text to getLanguageName and wraps the
 * result in a prompt, and kind 3 adds a click modifier built from a remembered SettingsCallbacks.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;

/**
 * Text content for dialogs built from a single string; kind selects the variant.
 */
public final class MessageDialogContent implements G1.e_2 {
    public final String text;
    public final int kind;

    public MessageDialogContent(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object i(Object p1, Object p2) {
        switch (kind) {
            case 0: {
                H.p_2 comp = (H.p_2) p1;
                // Example: flags 2 satisfy (2 & 3) == 2, so if comp.y() is true comp.M() runs and
                // no text is drawn.
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    E.e2_2.b(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    E.e2_2.b(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    String langName = VoiceSettingsScreensKt.getLanguageName(text);
                    // The prompt asks whether to remove the language from the home page, noting
                    // that this only stops its automatic detection and deletes no voice files.
                    String text2 = "从主页移除" + langName + "？这只会停止该语言的自动检测，不会删除语音文件。";
                    E.e2_2.b(text2, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    T.m_2 mod = T.m_2.a;
                    comp.R(1849434622);
                    Object rememberedVal = comp.H();
                    // A SettingsCallbacks(18) is made and given to comp.a0 only when comp.H()
                    // returns H.l_2.a; otherwise the returned object is cast to Function1 and
                    // used.
                    if (rememberedVal == H.l_2.a) {
                        rememberedVal = new SettingsCallbacks(18);
                        comp.a0(rememberedVal);
                    }
                    Function1 clickHandler = (Function1) rememberedVal;
                    comp.p(false);
                    // Combines T.m_2.a, false and the click handler into the modifier passed below
                    // in place of null; that text call also uses 131068, not 131070.
                    T.p_2 modifier = z0.m_2.b(mod, false, clickHandler);
                    E.e2_2.b(text, modifier, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131068);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    E.e2_2.b(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
