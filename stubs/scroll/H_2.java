// Adapter: androidx.compose.foundation.lazy.layout.LazySaveableStateHolder (a package-private library
// class, reached by reflection) under a minified name, in the folder of the project's lazy-list copies.
package scroll;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.saveable.SaveableStateHolder;
import androidx.compose.runtime.saveable.SaveableStateRegistry;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class H_2 implements SaveableStateRegistry, SaveableStateHolder {
    private final Object holder;

    public H_2(SaveableStateRegistry registry, Map<String, ? extends List<?>> restored) {
        try {
            Class<?> type = Class.forName("androidx.compose.foundation.lazy.layout.LazySaveableStateHolder");
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor(SaveableStateRegistry.class, Map.class);
            constructor.setAccessible(true);
            holder = constructor.newInstance(registry, restored);
        } catch (ReflectiveOperationException e) {
            // A failed reflective lookup or construction throws IllegalStateException wrapping the
            // cause, which constructing the library class directly never does.
            throw new IllegalStateException(e);
        }
    }

    /**
     * As in the constructor, a failed lookup or call throws IllegalStateException here, which the
     * library's own setter does not.
     */
    public void setWrappedHolder(SaveableStateHolder wrapped) {
        try {
            Method setter = holder.getClass().getMethod("setWrappedHolder", SaveableStateHolder.class);
            setter.setAccessible(true);
            setter.invoke(holder, wrapped);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private SaveableStateRegistry registry() { return (SaveableStateRegistry) holder; }
    private SaveableStateHolder states() { return (SaveableStateHolder) holder; }

    @Override public Object consumeRestored(String key) { return registry().consumeRestored(key); }
    @Override public Entry registerProvider(String key, Function0<?> valueProvider) { return registry().registerProvider(key, valueProvider); }
    @Override public boolean canBeSaved(Object value) { return registry().canBeSaved(value); }
    @Override public Map<String, List<Object>> performSave() { return registry().performSave(); }
    @Override public void SaveableStateProvider(Object key, Function2 content, Composer composer, int changed) { states().SaveableStateProvider(key, content, composer, changed); }
    @Override public void removeState(Object key) { states().removeState(key); }
}
