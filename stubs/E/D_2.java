// Adapter: the content block of LazySaveableStateHolderProvider (a library lambda, kind 12) under a
// minified name: the holder wraps a remembered SaveableStateHolder, then the content gets the holder.
package E;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.saveable.SaveableStateHolderKt;
import kotlin.jvm.functions.Function3;

public final class D_2 implements G1.e_2<Object, Object, Object> {
    private final scroll.H_2 holder;
    private final Object content;

    public D_2(scroll.H_2 holder, int kind, Object content) {
        this.holder = holder;
        this.content = content;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object i(Object composer, Object changed) {
        Composer c = (Composer) composer;
        holder.setWrappedHolder(SaveableStateHolderKt.rememberSaveableStateHolder(c, 0));
        ((Function3<Object, Object, Object, Object>) content).invoke(holder, c, 0);
        return kotlin.Unit.INSTANCE;
    }
}
