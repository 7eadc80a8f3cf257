/*
 * Each call casts p1 to H.p_2 and checks the flags in p2, then draws one piece of UI chosen by
 * kind from target. target must have the type its kind expects, or the cast throws
 * ClassCastException. Kinds 0 and 1 pass an activity to ObserveActivityLifecycle, and kind 2
 * passes target as a G1.a_2 to E.k1_2.f. Kinds 3 and up build Chinese prompt text from a voice, a
 * voice entry or a dictionary entry and pass it to E.e2_2.b.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.dictionary.UserDictionaryEntry;
import app.voice2.VoiceCatalogVoice;
import tts.vocalizer.ui.QuickControlActivity;
import tts.vocalizer.ui.TtsPreferenceActivity;
import tts.vocalizer.voice.VoiceEntry;

/**
 * Composable content for several screens and dialogs; kind selects which one.
 */
public final class DialogContentLambda implements G1.e_2 {
    public final Object target;
    public final int kind;

    public DialogContentLambda(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object i(Object p1, Object p2) {
        switch (kind) {
            case 0: {
                H.p_2 comp = (H.p_2) p1;
                // Example: flags 2 or 6 give (x & 3) == 2, so comp.M() runs when comp.y() is true;
                // flags 0, 1 or 3 always take the drawing branch.
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    // Kind 0 needs a QuickControlActivity; kind 1 makes the same call with a
                    // TtsPreferenceActivity.
                    VoiceSettingsScreensKt.ObserveActivityLifecycle((QuickControlActivity) target, comp, 0);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    VoiceSettingsScreensKt.ObserveActivityLifecycle((TtsPreferenceActivity) target, comp, 0);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    // Here target must be a G1.a_2; it is passed straight through as the first
                    // argument, with ComposableSingleton.cachedLambda as the content.
                    E.k1_2.f((G1.a_2) target,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingleton.cachedLambda,
                            comp, 805306368, 510);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    VoiceCatalogVoice voice = (VoiceCatalogVoice) target;
                    // Asks the user to choose a download version; example: describeVoice giving A
                    // and a quality label B yield 选择A · B的下载版本.
                    String str1 = "选择" + VoiceSettingsScreensKt.describeVoice(voice) + " · " + voice.getQualityLabel() + "的下载版本";
                    T.m_2 mod = T.m_2.a;
                    comp.R(1849434622);
                    Object rememberedVal = comp.H();
                    // A new N1.j_2(27) is made and given to comp.a0 only when comp.H() returns the
                    // marker H.l_2.a; otherwise the returned object is used as is, so it must be a
                    // Function1.
                    if (rememberedVal == H.l_2.a) {
                        rememberedVal = new N1.j_2(27);
                        comp.a0(rememberedVal);
                    }
                    Function1 clickHandler = (Function1) rememberedVal;
                    comp.p(false);
                    T.p_2 modifier = z0.m_2.b(mod, false, clickHandler);
                    // Unlike kinds 4 and up, this text call passes the click modifier and 131068
                    // rather than null and 131070.
                    E.e2_2.b(str1, modifier, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131068);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 4: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    // Asks whether to remove the voice and its package file, warning that every
                    // speaker in that package is deleted.
                    String text2 = "移除" + VoiceSettingsScreensKt.voiceDisplayName((VoiceEntry) target) + "及其语音包文件？此操作会删除该包中的所有发音人。";
                    E.e2_2.b(text2, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                // Any kind above 4 treats target as a UserDictionaryEntry.
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    UserDictionaryEntry entry = (UserDictionaryEntry) target;
                    // Example: pattern a and replacement b yield a delete confirmation quoting a →
                    // b inside curly quotes.
                    String text3 = "确定删除“" + entry.getPattern() + " → " + entry.getReplacement() + "”吗？";
                    E.e2_2.b(text3, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
