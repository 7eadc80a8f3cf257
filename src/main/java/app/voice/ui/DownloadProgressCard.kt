/*
 * Draws a card for one download as a layout node with a line of text and, when an entry exists, a
 * progress indicator. With entry null only the title is shown. Otherwise entry.e is read as
 * DownloadProgress, and the text shows the title with either a percentage or an installing note,
 * depending on showProgress. A known fraction drives E.i1_2.a through a remembered provider
 * lambda, and a null fraction falls back to E.i1_2.b. Each composer.R group is closed by a
 * composer.p(false) on every path, and the final composer.p(true) closes the node opened after
 * composer.U().
 */
package app.voice.ui

import app.voice2.DownloadProgress

class DownloadProgressCard(
    val entry: t1.f_2<*, *>?,
    val title: String,
    val showProgress: Boolean
) : G1.f_2<Any?, Any?, Any?, Any?> {

    override fun h(scope: Any?, composerArg: Any?, changedArg: Any?): Any {
        val composer = composerArg as H.p_2
        val flags = (changedArg as Number).toInt()

        // When flags masked with 0x11 equal 16 and composer.y() returns true, nothing is drawn and
        // only composer.M() is called.
        if (((flags and 0x11) == 16) && composer.y()) {
            composer.M()
            return Unit
        }

        val modifier = androidx.compose.foundation.layout.b_2.e(
            androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 64f, 0.0f, 2),
            16f
        )
        val measurePolicy = r.r_2.a(r.h_2(6f), T.b_2.p, composer, 6)
        val hash = composer.P_3
        val localMap = composer.m()
        val materialized = T.a_2.c(composer, modifier)
        val factory = s0.i_2.b
        // Create the node while inserting, otherwise reuse the existing one.
        composer.U()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.d0()
        }
        H.d_2.S(s0.i_2.e, composer, measurePolicy)
        H.d_2.S(s0.i_2.d, composer, localMap)
        val setHash = s0.i_2.f
        // The hash is written only when the node is newly created or the value from composer.H()
        // differs from composer.P_3.
        if (composer.O || composer.H() != hash) {
            A.e_2.o(hash, composer, hash, setHash)
        }
        H.d_2.S(s0.i_2.c, composer, materialized)

        if (entry == null) {
            composer.R(-1421511062)
            E.e2_2.b(
                title,
                null,
                0L,
                0L,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                (composer.k(E.o2_2.a) as E.n2_2).h,
                composer,
                0,
                65534
            )
            composer.p(false)
        } else {
            composer.R(-1421404794)
            val progress = entry.e as DownloadProgress
            val text = if (showProgress) {
                // Example: a fraction of 0.456 becomes 45.6f and then 45, which is passed with the
                // bounds 0 and 100 to k0.c_2.x before the percent sign is appended. A null
                // fraction yields 0.
                val pct = (progress.fraction?.times(100f) ?: 0f).toInt()
                StringBuilder()
                    .append(title)
                    .append(" · ")
                    .append(k0.c_2.x(pct, 0, 100))
                    .append('%')
                    .toString()
            } else {
                "$title · 正在安装"
            }
            E.e2_2.b(
                text,
                null,
                0L,
                0L,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                (composer.k(E.o2_2.a) as E.n2_2).h,
                composer,
                0,
                65534
            )
            val fraction = progress.fraction
            composer.R(-461482543)
            val shown: Unit?
            if (fraction == null) {
                shown = null
            } else {
                val floatValue = fraction.toFloat()
                composer.R(5004770)
                val changed = composer.c(floatValue)
                var provider = composer.H()
                // The provider lambda captures floatValue, so it is rebuilt whenever composer.c
                // reports that the value changed or composer.H() still returns H.l_2.a.
                if (changed || provider === H.l_2.a) {
                    provider = G1.a_2 { floatValue }
                    composer.a0(provider)
                }
                val progressProvider = provider as G1.a_2<*>
                composer.p(false)
                E.i1_2.a(progressProvider, null, 0L, 0L, 0, 0.0f, null, composer, 0, 126)
                shown = Unit
            }
            composer.p(false)
            // Without a known fraction the indicator is indeterminate.
            if (shown == null) {
                E.i1_2.b(null, 0L, 0L, 0, 0.0f, composer, 0)
            }
            composer.p(false)
        }

        composer.p(true)
        return Unit
    }
}
