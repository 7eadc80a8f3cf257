// Adapter: kotlin.coroutines.jvm.internal.ContinuationImpl under an invented readable name.
package coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class SuspendFrame extends ContinuationImpl {
    public SuspendFrame(SuspendFrame completion) {
        super(completion);
    }
}
