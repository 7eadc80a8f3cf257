// Adapter: kotlin.coroutines.jvm.internal.SuspendLambda (a ContinuationImpl, not a FunctionBase, so that
// Java subclasses may implement G1.e_2) under a minified name: c() is create,
// j() is invokeSuspend.
package z1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class i_2 extends ContinuationImpl implements x1.c_2 {
    public i_2(int arity, x1.c_2 completion) {
        super(completion);
    }

    public abstract x1.c_2 c(Object value, x1.c_2 completion);

    public abstract Object j(Object result);

    @Override
    @SuppressWarnings("unchecked")
    public Continuation<kotlin.Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<kotlin.Unit>) (Object) c(H.p_2.adapt(value), x1.c_2.of(completion));
    }

    @Override
    public Object invokeSuspend(Object result) {
        return j(result);
    }
}
