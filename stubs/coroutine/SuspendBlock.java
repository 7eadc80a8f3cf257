// Adapter: kotlin.coroutines.jvm.internal.SuspendLambda under an invented readable name (a ContinuationImpl,
// so that subclasses may implement a function interface): create(scope, completion) gets the library's
// scope and continuation wrapped.
package coroutine;

import continuation.Resumable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineScope;
import scope.TaskScope;

public abstract class SuspendBlock extends ContinuationImpl implements Resumable {
    public SuspendBlock(int arity, Resumable completion) {
        super(completion);
    }

    public abstract Resumable create(Object scope, Resumable completion);

    @Override
    @SuppressWarnings("unchecked")
    public Continuation<kotlin.Unit> create(Object value, Continuation<?> completion) {
        Object receiver = value instanceof CoroutineScope ? TaskScope.of((CoroutineScope) value) : value;
        return (Continuation<kotlin.Unit>) (Object) create(receiver, Resumable.of(completion));
    }
}
