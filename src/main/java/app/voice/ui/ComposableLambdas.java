/*
 * Builds five a_2 objects once, during class initialization, and exposes them as final static
 * fields. Each one gets an int key, one shared lambda instance and false. Two of them wrap
 * CancelToken variants and three wrap VoiceSettingsLambda variants.
 */
package app.voice.ui;

import P.a_2;

public abstract class ComposableLambdas {
    public static final a_2 cachedLambdaA;
    public static final a_2 cachedLambdaB;
    public static final a_2 cachedLambdaC;
    public static final a_2 cachedLambdaD;
    public static final a_2 cachedLambdaE;

    static {
        CancelToken cancelToken = CancelToken.variant0;
        cachedLambdaA = new a_2(-1985571738, cancelToken, false);
        VoiceSettingsLambda variant0 = VoiceSettingsLambda.variant0;
        cachedLambdaB = new a_2(-1829125359, variant0, false);
        VoiceSettingsLambda variant2 = VoiceSettingsLambda.variant2;
        // cachedLambdaC takes variant2 and cachedLambdaD takes variant1, so field order does not
        // follow the variant index.
        cachedLambdaC = new a_2(1710110266, variant2, false);
        VoiceSettingsLambda variant1 = VoiceSettingsLambda.variant1;
        cachedLambdaD = new a_2(-330564839, variant1, false);
        CancelToken secondCancelToken = CancelToken.variant1;
        cachedLambdaE = new a_2(515857230, secondCancelToken, false);
    }
}
