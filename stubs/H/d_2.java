// Adapter: androidx.compose.runtime helpers under a minified name: Updater.set (S), updateChangedFlags (V),
// mutableStateOf (J), LaunchedEffect (e) and CompositionLocalProvider (a).
package H;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import java.util.Objects;
import kotlin.jvm.functions.Function2;

public final class d_2 {
    private d_2() {}

    public static <T, V> void S(Function2<T, V, kotlin.Unit> setter, Composer composer, V value) {
        if (composer.getInserting() || !Objects.equals(composer.rememberedValue(), value)) {
            composer.updateRememberedValue(value);
            composer.apply(value, setter);
        }
    }

    public static int V(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }

    /**
     * Wraps the runtime's new state in i0_2, whereas mutableStateOf returns that state itself.
     */
    public static i0_2 J(Object value, SnapshotMutationPolicy<Object> policy) {
        return new i0_2(SnapshotStateKt.mutableStateOf(value, policy));
    }

    public static void e(Function2 block, Composer composer, Object key) {
        EffectsKt.LaunchedEffect(key, block, composer, 0);
    }

    public static void a(ProvidedValue<?> value, Function2 content, Composer composer, int changed) {
        // The content reaches the runtime wrapped by p_2.block, not as given.
        CompositionLocalKt.CompositionLocalProvider(value, (Function2) p_2.block(content), composer, changed);
    }
}
