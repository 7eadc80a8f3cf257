// Adapter: androidx.compose.runtime.updateChangedFlags and Integer boxing under an invented readable name.
package voiceimport;

public final class FlagsHelper {
    private FlagsHelper() {}

    public static int updateChangedFlags(int flags) {
        return androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(flags);
    }

    public static Integer boxInt(int value) {
        return value;
    }
}
