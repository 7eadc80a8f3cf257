package app.voice.ui;

/**
 * Coroutine body that calls onClick once per run and returns kotlin.Unit.INSTANCE. c gives each run a new
 * instance holding the same onClick.
 */
public final class ActionInvoker extends z1.i_2 implements G1.e_2 {
    public final G1.a_2 $onClick;

    public ActionInvoker(G1.a_2 onClick, x1.c_2 continuation) {
        super(2, continuation);
        this.$onClick = onClick;
    }

    @Override
    public final x1.c_2 c(Object obj, x1.c_2 continuation) {
        return new ActionInvoker(this.$onClick, continuation);
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        return ((ActionInvoker) c((P1.w_2) obj, (x1.c_2) obj2)).j(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object j(Object obj) {
        u1.y_2.N(obj);
        this.$onClick.a();
        return kotlin.Unit.INSTANCE;
    }
}
