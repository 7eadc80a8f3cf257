/*
 * Builds dialog pieces from one MutableState whose value type depends on kind. Kind 0 reads a
 * Boolean and passes it to E.i0_2.a. Kinds 1 and 2 read a LanguageModelProgress and show its
 * totalBytes in megabytes inside a prompt. Kinds 3 to 7 and every kind above 7 build a
 * ResetStateAction for the same state and pass it, with one of ComposableSingletons.lambda1 to
 * lambda6, to E.k1_2.f. Every branch checks the flags in p2 first, may call comp.M() instead, and
 * returns Unit.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import app.langid.LanguageModelProgress;

/**
 * Content for the language model dialogs; kind selects the part shown.
 */
public final class ModelDialogContent implements G1.e_2 {
    public final MutableState model;
    public final int kind;

    public ModelDialogContent(MutableState model, int kind) {
        this.kind = kind;
        this.model = model;
    }

    @Override
    public final Object i(Object p1, Object p2) {
        // Kinds 3 and up compare comp.H() results with this marker by identity; on a match they
        // build and store a new action.
        H.V_2 marker = H.l_2.a;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MutableState st = model;
        switch (kind) {
            case 0: {
                H.p_2 comp = (H.p_2) p1;
                // Example: flags 6 give 6 & 3 = 2, so comp.M() runs if comp.y() is true; flags 0
                // or 1 always draw.
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    E.i0_2 sw = E.i0_2.a;
                    LinkedHashMap marker2 = VoiceSettingsScreensKt.languageNames;
                    // This kind needs the state to hold a Boolean; a LanguageModelProgress here
                    // would throw ClassCastException, while a null value passes the cast
                    // unchanged.
                    Boolean bool = (Boolean) st.getValue();
                    sw.a(bool, null, comp, 0);
                }
                return unit;
            }
            case 1: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    LanguageModelProgress progress = (LanguageModelProgress) st.getValue();
                    // Bytes are divided by 1,000,000, so 52,400,000 bytes give 52.4, printed as
                    // 52.4 by %.1f; Locale.ROOT keeps the decimal point a period whatever the
                    // device locale.
                    double total = progress.totalBytes / 1000000.0d;
                    Locale locale = Locale.ROOT;
                    Double totalD = Double.valueOf(total);
                    // Arrays.copyOf makes a one-element copy of the argument array, which format
                    // takes as its varargs.
                    String formatted = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{totalD}, 1));
                    // The prompt asks whether to delete the detection model. It says enhanced
                    // detection turns off while basic detection stays, and that turning it back on
                    // needs the model, of the size above, downloaded again.
                    String text = "是否删除检测模型？删除后关闭语言检测增强，基础检测仍可使用。再次开启需要重新下载共计 " + formatted + " MB 的模型。";
                    E.e2_2.b(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return unit;
            }
            case 2: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    LanguageModelProgress progress = (LanguageModelProgress) st.getValue();
                    // Same megabyte rounding as kind 1: 1,250,000 bytes give 1.25, which %.1f
                    // rounds half up to 1.3, and 0 bytes give 0.0.
                    String doubleStr = String.format(Locale.ROOT, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(progress.totalBytes / 1000000.0d)}, 1));
                    // Asks whether to go on with downloading a model of that total size.
                    String text = "需要下载共计 " + doubleStr + " MB 的模型，是否继续？";
                    E.e2_2.b(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, comp, 0, 131070);
                }
                return unit;
            }
            case 3: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    // When comp.f(st) returns true, a new action is built even if comp.H()
                    // returned a stored one.
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kinds 3 to 7 pass 9 to 13 in order, and kinds above 7 pass 23; apart
                        // from this number and the lambda, the branches are identical.
                        rememberedVal = new ResetStateAction(st, 9);
                        comp.a0(rememberedVal);
                    }
                    // If comp.H() returned a stored object that was not replaced, the cast needs
                    // it to be a G1.a_2.
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    // onClick is the first argument and lambda1 the content; 805306368 and 510
                    // match the values DialogContentLambda's kind 2 passes.
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda1,
                            comp, 805306368, 510);
                }
                return unit;
            }
            case 4: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kind 4 pairs code 10 with lambda2 below.
                        rememberedVal = new ResetStateAction(st, 10);
                        comp.a0(rememberedVal);
                    }
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda2,
                            comp, 805306368, 510);
                }
                return unit;
            }
            case 5: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kind 5 pairs code 11 with lambda3 below.
                        rememberedVal = new ResetStateAction(st, 11);
                        comp.a0(rememberedVal);
                    }
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda3,
                            comp, 805306368, 510);
                }
                return unit;
            }
            case 6: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kind 6 pairs code 12 with lambda4 below.
                        rememberedVal = new ResetStateAction(st, 12);
                        comp.a0(rememberedVal);
                    }
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda4,
                            comp, 805306368, 510);
                }
                return unit;
            }
            case 7: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kind 7 pairs code 13 with lambda5 below.
                        rememberedVal = new ResetStateAction(st, 13);
                        comp.a0(rememberedVal);
                    }
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda5,
                            comp, 805306368, 510);
                }
                return unit;
            }
            default: {
                H.p_2 comp = (H.p_2) p1;
                if ((((Number) p2).intValue() & 3) == 2 && comp.y()) {
                    comp.M();
                } else {
                    comp.R(5004770);
                    boolean changed = comp.f(st);
                    Object rememberedVal = comp.H();
                    if (changed || rememberedVal == marker) {
                        // Kind 8 and every value not matched above, negatives included, land here
                        // with code 23 and lambda6.
                        rememberedVal = new ResetStateAction(st, 23);
                        comp.a0(rememberedVal);
                    }
                    G1.a_2 onClick = (G1.a_2) rememberedVal;
                    comp.p(false);
                    E.k1_2.f(onClick,
                            null,
                            false,
                            null,
                            null,
                            null,
                            ComposableSingletons.lambda6,
                            comp, 805306368, 510);
                }
                return unit;
            }
        }
    }
}
