// Adapter: Composer.Empty (the empty slot marker) under an invented readable name.
package runtime;

public final class Sentinels {
    private Sentinels() {}

    public static final Object EMPTY = androidx.compose.runtime.Composer.Companion.getEmpty();
}
