/*
 * A function reference whose invoke chooses its body by delegateKind. Kinds 0 and 1 call predict
 * on the receiver as a Predictor, with the three arguments cast in order. Any other kind takes the
 * receiver as a View and feeds its density, font scale, the given size and the drawing function
 * into W.a_2.
 */
package app.tts.service

import android.content.res.Resources
import android.view.View
import app.langid.Predictor
import kotlin.jvm.internal.FunctionReference

class DelegatingReference(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, val delegateKind: Int) : FunctionReference(arity, receiver, owner, name, signature, flags), kotlin.jvm.functions.Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (this.delegateKind) {
        0, 1 -> (this.receiver as Predictor).predict(p1 as CharSequence, p2 as (String) -> Boolean, p3 as () -> Boolean)
        else -> {
            // This kind accepts only a null first argument; anything else throws
            // ClassCastException.
            if (p1 != null) throw ClassCastException()
            val decorationSize = (p2 as Z.f_2).a_3
            val drawDecoration = p3 as (Any?) -> Any?
            val view: View = this.receiver as t0.u_2
            val resources: Resources = view.context.resources
            val density = resources.displayMetrics.density
            val fontScale = resources.configuration.fontScale
            val shadowBuilder = W.a_2(N0.c_2(density, fontScale), decorationSize, drawDecoration)
            t0.I_2.a.a(view, null, shadowBuilder)
        }
    }
}
