package app.voice.ui;

public final class ActionRunner implements G1.a_2 {

    public final int variant;

    public final G1.a_2 action;

    public ActionRunner(G1.a_2 action, int i) {
        this.variant = i;
        this.action = action;
    }

    /**
     * Only variants 3 and 4 accept a null action. Every other variant calls it directly and throws
     * NullPointerException on null. Variant 2 returns t1.m_2.a, and the rest return TRUE.
     */
    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                this.action.a();
                return Boolean.TRUE;
            case 1:
                this.action.a();
                return Boolean.TRUE;
            case 2:
                this.action.a();
                return t1.m_2.a;
            case 3:
                G1.a_2 optionalAction = this.action;
                if (optionalAction != null) {
                    optionalAction.a();
                }
                return Boolean.TRUE;
            case 4:
                G1.a_2 optionalAction2 = this.action;
                if (optionalAction2 != null) {
                    optionalAction2.a();
                }
                return Boolean.TRUE;
            case 5:
                this.action.a();
                return Boolean.TRUE;
            case 6:
                this.action.a();
                return Boolean.TRUE;
            default:
                this.action.a();
                return Boolean.TRUE;
        }
    }
}
