/*
 * Implements e_2 with one class whose index field picks one of twenty-two bodies inside i, so each
 * body is a shared static instance rather than a class of its own. i takes the composer as arg1
 * and a Number as arg2. Every body first tests the low two bits of that number together with
 * $composer.y(), and calls M() instead of drawing when both hold. Otherwise most bodies pass a
 * fixed string literal to e2_2.b, or a value from a_2.A plus a literal to A0_2.a. Three bodies
 * also read or store a j_2 through the composer before drawing.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import B0.K_2;
import E.A0_2;
import E.e2_2;
import E.n2_2;
import E.o2_2;
import G1.e_2;
import H.l_2;
import H.p_2;
import N1.j_2;
import g1.a_2;

/* One merged composable lambda; index selects which body runs. */
public final class VoiceSettingsLambda implements e_2 {
    /**
     * Twenty-two shared instances cover indexes 0 to 21, and ComposableLambdas wraps variant0,
     * variant1 and variant2 in a_2 objects.
     */
    public static final VoiceSettingsLambda variant0 = new VoiceSettingsLambda(0);
    public static final VoiceSettingsLambda variant1 = new VoiceSettingsLambda(1);
    public static final VoiceSettingsLambda variant2 = new VoiceSettingsLambda(2);
    /**
     * Each instance holds no state apart from index, so sharing one across calls keeps no per-call
     * data.
     */
    public static final VoiceSettingsLambda variant3 = new VoiceSettingsLambda(3);
    public static final VoiceSettingsLambda variant4 = new VoiceSettingsLambda(4);
    public static final VoiceSettingsLambda variant5 = new VoiceSettingsLambda(5);
    public static final VoiceSettingsLambda variant6 = new VoiceSettingsLambda(6);
    public static final VoiceSettingsLambda variant7 = new VoiceSettingsLambda(7);
    public static final VoiceSettingsLambda variant8 = new VoiceSettingsLambda(8);
    public static final VoiceSettingsLambda variant9 = new VoiceSettingsLambda(9);
    public static final VoiceSettingsLambda variant10 = new VoiceSettingsLambda(10);
    public static final VoiceSettingsLambda variant11 = new VoiceSettingsLambda(11);
    public static final VoiceSettingsLambda variant12 = new VoiceSettingsLambda(12);
    public static final VoiceSettingsLambda variant13 = new VoiceSettingsLambda(13);
    public static final VoiceSettingsLambda variant14 = new VoiceSettingsLambda(14);
    public static final VoiceSettingsLambda variant15 = new VoiceSettingsLambda(15);
    public static final VoiceSettingsLambda variant16 = new VoiceSettingsLambda(16);
    public static final VoiceSettingsLambda variant17 = new VoiceSettingsLambda(17);
    public static final VoiceSettingsLambda variant18 = new VoiceSettingsLambda(18);
    public static final VoiceSettingsLambda variant19 = new VoiceSettingsLambda(19);
    public static final VoiceSettingsLambda variant20 = new VoiceSettingsLambda(20);
    /**
     * variant21 carries index 21, which no case label names, so it runs the default branch in i.
     */
    public static final VoiceSettingsLambda variant21 = new VoiceSettingsLambda(21);
    /**
     * Fixed at construction and read only by the switch in i, and every index outside 0 to 20
     * reaches default.
     */
    public final int index;

    /**
     * Accepts any int, and values other than 0 to 20 behave exactly like 21.
     */
    public VoiceSettingsLambda(int index) {
        this.index = index;
    }

    /**
     * Every branch casts arg1 to p_2 and arg2 to Number. Other types throw ClassCastException, and
     * a null arg2 throws NullPointerException. Every branch, including the default, returns
     * kotlin.Unit.INSTANCE.
     */
    @Override
    public final Object i(Object arg1, Object arg2) {
        // Declared once for the whole switch, and each branch assigns it before using it.
        p_2 $composer;
        // No case falls through, because every case ends with its own return.
        switch (this.index) {
            case 0:
                $composer = (p_2) arg1;
                // arg2 is unboxed through Number, so any boxed numeric type works, and this int is
                // the only flag word the branch reads.
                int $changed = ((Number) arg2).intValue();
                // The body is skipped only when the two low bits equal 2 and y() returns true. For
                // example, $changed 6 gives 6 & 3 = 2, so y() decides, while $changed 7 gives 3
                // and the text is always drawn.
                if (($changed & 3) == 2 && $composer.y()) {
                    // M() runs in place of the body, so nothing reaches e2_2.b on this path.
                    $composer.M();
                } else {
                    // Plain-text form: a string literal, then null, zero or false for every other
                    // parameter, then $composer, 6 and 131070. Cases 1, 2, 4, 8, 10, 11, 13, 17 to
                    // 20 and default use this same form with other literals.
                    e2_2.b("\u539f\u6587\u672c", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                $composer = (p_2) arg1;
                int $changed2 = ((Number) arg2).intValue();
                if (($changed2 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u6d4b\u8bd5\u6587\u672c", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                $composer = (p_2) arg1;
                int $changed3 = ((Number) arg2).intValue();
                if (($changed3 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u66ff\u6362\u6587\u672c", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 3:
                $composer = (p_2) arg1;
                int $changed4 = ((Number) arg2).intValue();
                if (($changed4 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    // Reads the h field of the n2_2 returned by k(o2_2.a) and passes it as the
                    // style argument to e2_2.b, and case 5 does the same.
                    K_2 textStyle = ((n2_2) $composer.k(o2_2.a)).h;
                    T.m_2 narrow$iv$iv = T.m_2.a;
                    // Cases 3, 5 and 9 share this sequence with the same key 1849434622: R, H, an
                    // a0 only when H gave l_2.a, then p(false). Only the j_2 argument differs
                    // between them: 15, 16 and 20.
                    $composer.R(1849434622);
                    Object it$iv$iv = $composer.H();
                    Object empty = l_2.a;
                    // This is an identity test against l_2.a. Only then is a new j_2 built and
                    // handed to a0. Any other value from H is cast to Function1 and used as is.
                    if (it$iv$iv == empty) {
                        it$iv$iv = new j_2(15);
                        $composer.a0(it$iv$iv);
                    }
                    // The cast is checked only at run time, so a stored value that is not a
                    // Function1 throws ClassCastException here.
                    Function1 semantics = (Function1) it$iv$iv;
                    $composer.p(false);
                    // Unlike the plain-text branches, this passes a modifier built by z0.m_2.a
                    // from T.m_2.a and the stored Function1, plus the style. It ends with 65532
                    // instead of 131070, as case 5 also does.
                    e2_2.b("\u2212", z0.m_2.a(narrow$iv$iv, semantics), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, textStyle, $composer, 6, 65532);
                }
                return kotlin.Unit.INSTANCE;
            case 4:
                $composer = (p_2) arg1;
                int $changed5 = ((Number) arg2).intValue();
                if (($changed5 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u4e0b\u8f7d\u68c0\u6d4b\u6a21\u578b", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 5:
                $composer = (p_2) arg1;
                int $changed6 = ((Number) arg2).intValue();
                if (($changed6 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    K_2 textStyle2 = ((n2_2) $composer.k(o2_2.a)).h;
                    T.m_2 narrow$iv$iv2 = T.m_2.a;
                    $composer.R(1849434622);
                    Object it$iv$iv2 = $composer.H();
                    Object empty2 = l_2.a;
                    // Same identity test as case 3, except that a fresh j_2 is built with 16.
                    if (it$iv$iv2 == empty2) {
                        it$iv$iv2 = new j_2(16);
                        $composer.a0(it$iv$iv2);
                    }
                    Function1 semantics2 = (Function1) it$iv$iv2;
                    $composer.p(false);
                    // Same call as case 3 apart from the literal and the j_2 behind the modifier.
                    e2_2.b("+", z0.m_2.a(narrow$iv$iv2, semantics2), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, textStyle2, $composer, 6, 65532);
                }
                return kotlin.Unit.INSTANCE;
            case 6:
                $composer = (p_2) arg1;
                int $changed7 = ((Number) arg2).intValue();
                if (($changed7 & 3) == 2 && $composer.y()) {
                    // Cases 6, 12 and 14 have no else, so when the skip test fails they draw
                    // nothing and only return.
                    $composer.M();
                }
                return kotlin.Unit.INSTANCE;
            case 7:
                $composer = (p_2) arg1;
                int $changed8 = ((Number) arg2).intValue();
                if (($changed8 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    // Icon form: the value from a_2.A(2131034113, $composer, 0) is the first
                    // argument of A0_2.a, a literal is the second, and 48 and 12 are the last two.
                    // Cases 15 and 16 use the same form with 2131034123 and 2131034128.
                    A0_2.a(a_2.A(2131034113, $composer, 0), "\u8fd4\u56de", null, 0L, $composer, 48, 12);
                }
                return kotlin.Unit.INSTANCE;
            case 8:
                $composer = (p_2) arg1;
                int $changed9 = ((Number) arg2).intValue();
                if (($changed9 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u79fb\u9664\u8bed\u8a00", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 9:
                $composer = (p_2) arg1;
                int $changed10 = ((Number) arg2).intValue();
                if (($changed10 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    T.m_2 narrow$iv$iv3 = T.m_2.a;
                    $composer.R(1849434622);
                    Object it$iv$iv3 = $composer.H();
                    Object empty3 = l_2.a;
                    // Same identity test as case 3, this time storing j_2(20) when H returns
                    // l_2.a.
                    if (it$iv$iv3 == empty3) {
                        it$iv$iv3 = new j_2(20);
                        $composer.a0(it$iv$iv3);
                    }
                    Function1 semantics3 = (Function1) it$iv$iv3;
                    $composer.p(false);
                    // Here the modifier comes from z0.m_2.b with false as its middle argument, no
                    // style is passed, and the last int is 131068 rather than the 65532 of cases 3
                    // and 5.
                    e2_2.b("\u6b63\u5728\u5220\u9664\uff0c\u5f53\u524d\u7ee7\u7eed\u4f7f\u7528\u57fa\u7840\u68c0\u6d4b", z0.m_2.b(narrow$iv$iv3, false, semantics3), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131068);
                }
                return kotlin.Unit.INSTANCE;
            case 10:
                $composer = (p_2) arg1;
                int $changed11 = ((Number) arg2).intValue();
                if (($changed11 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u542f\u7528\u7cfb\u7edf\u8bed\u901f\u548c\u97f3\u9ad8", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 11:
                $composer = (p_2) arg1;
                int $changed12 = ((Number) arg2).intValue();
                if (($changed12 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    // Differs from case 0 only in its longer literal, and goes through the same
                    // 131070 call.
                    e2_2.b("\u542f\u7528\u540e\uff0c\u7cfb\u7edf TTS \u8bf7\u6c42\u5c06\u63a7\u5236\u8bed\u901f\u548c\u97f3\u9ad8\uff0c\u5e76\u5173\u95ed\u8bed\u8a00\u68c0\u6d4b\u3002\u662f\u5426\u7ee7\u7eed\uff1f", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 12:
                $composer = (p_2) arg1;
                int $changed13 = ((Number) arg2).intValue();
                if (($changed13 & 3) == 2 && $composer.y()) {
                    $composer.M();
                }
                return kotlin.Unit.INSTANCE;
            case 13:
                $composer = (p_2) arg1;
                int $changed14 = ((Number) arg2).intValue();
                if (($changed14 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u5bfc\u5165\u8bed\u97f3\u5305", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 14:
                $composer = (p_2) arg1;
                int $changed15 = ((Number) arg2).intValue();
                if (($changed15 & 3) == 2 && $composer.y()) {
                    $composer.M();
                }
                return kotlin.Unit.INSTANCE;
            case 15:
                $composer = (p_2) arg1;
                int $changed16 = ((Number) arg2).intValue();
                if (($changed16 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    // Same form as case 7, with resource 2131034123.
                    A0_2.a(a_2.A(2131034123, $composer, 0), "\u66f4\u591a\u9009\u9879", null, 0L, $composer, 48, 12);
                }
                return kotlin.Unit.INSTANCE;
            case 16:
                $composer = (p_2) arg1;
                int $changed17 = ((Number) arg2).intValue();
                if (($changed17 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    // Same form as case 7, with resource 2131034128.
                    A0_2.a(a_2.A(2131034128, $composer, 0), "\u6dfb\u52a0\u7528\u6237\u8bcd\u5178", null, 0L, $composer, 48, 12);
                }
                return kotlin.Unit.INSTANCE;
            case 17:
                $composer = (p_2) arg1;
                int $changed18 = ((Number) arg2).intValue();
                if (($changed18 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u6b63\u5728\u5220\u9664\u68c0\u6d4b\u6a21\u578b", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 18:
                $composer = (p_2) arg1;
                int $changed19 = ((Number) arg2).intValue();
                if (($changed19 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u8bed\u8a00\u68c0\u6d4b\u589e\u5f3a", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 19:
                $composer = (p_2) arg1;
                int $changed20 = ((Number) arg2).intValue();
                if (($changed20 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u5220\u9664\u7528\u6237\u8bcd\u5178", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            case 20:
                $composer = (p_2) arg1;
                int $changed21 = ((Number) arg2).intValue();
                if (($changed21 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u662f\u5426\u5220\u9664", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
            // Catches index 21 and any other index outside 0 to 20, drawing its own literal rather
            // than failing.
            default:
                $composer = (p_2) arg1;
                int $changed22 = ((Number) arg2).intValue();
                if (($changed22 & 3) == 2 && $composer.y()) {
                    $composer.M();
                } else {
                    e2_2.b("\u79fb\u9664\u8bed\u97f3\u5305", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, $composer, 6, 131070);
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
