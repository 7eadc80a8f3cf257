// Adapter: kotlin.NoWhenBranchMatchedException under an invented name.
package runtime;

public final class IllegalActionException extends kotlin.NoWhenBranchMatchedException {
}
