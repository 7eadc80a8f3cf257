// Adapter: the restart block of LazySaveableStateHolderProvider (a library lambda, kind 6) under a minified
// name: it composes the library's provider again with the kept content.
package E;

import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.jvm.functions.Function3;

public final class b_2 implements G1.e_2<Object, Object, Object> {
    private final Object content;
    private final int changed;

    public b_2(Object content, int changed, int kind) {
        this.content = content;
        this.changed = changed;
    }

    @Override
    public Object i(Object composer, Object ignored) {
        LazySaveableStateHolderKt.LazySaveableStateHolderProvider((Function3) content, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return kotlin.Unit.INSTANCE;
    }
}
