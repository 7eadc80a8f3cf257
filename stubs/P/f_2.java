// Adapter: androidx.compose.runtime.internal.rememberComposableLambda under a minified name (b).
package P;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

/**
 * Fixes tracked as true; the library's rememberComposableLambda takes tracked as an argument.
 */
public final class f_2 {
    private f_2() {}

    public static a_2 b(int key, Object block, Composer composer) {
        Object lambda = composer.rememberedValue();
        if (lambda == Composer.Companion.getEmpty()) {
            lambda = new a_2(key, block, true);
            composer.updateRememberedValue(lambda);
        }
        if (((a_2) lambda).impl != block) ((ComposableLambdaImpl) ((a_2) lambda).impl).update(H.p_2.block(block));
        return (a_2) lambda;
    }
}
