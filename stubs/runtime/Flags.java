// Adapter: androidx.compose.runtime.updateChangedFlags under an invented readable name.
package runtime;

public final class Flags {
    private Flags() {}

    public static int updateChangedFlags(int flags) {
        return androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
