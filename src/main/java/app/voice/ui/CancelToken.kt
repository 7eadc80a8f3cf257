package app.voice.ui

/** The package-choice dialog's dismiss label (variant 2, "取消"), as the compiled dialog content draws it. */
class CancelToken private constructor(private val kind: Int) : G1.f_2<Any?, Any?, Any?, Any?> {
    override fun h(scope: Any?, p1: Any?, p2: Any?): Any? {
        val composer = p1 as H.p_2
        if ((p2 as Number).toInt() and 17 == 16 && composer.y()) composer.M()
        else E.e2_2.b("取消", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 131070)
        return Unit
    }

    companion object {
        @JvmField val variant2 = CancelToken(2)
    }
}
