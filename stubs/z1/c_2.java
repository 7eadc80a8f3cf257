// Adapter: kotlin.coroutines.jvm.internal.ContinuationImpl under a minified name (j() is invokeSuspend).
package z1;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class c_2 extends ContinuationImpl implements x1.c_2 {
    public c_2(x1.c_2 completion) {
        super(completion);
    }

    public abstract Object j(Object result);

    @Override
    public Object invokeSuspend(Object result) {
        return j(result);
    }
}
