// Adapter: androidx.compose.runtime.Composer under a minified name. It wraps the real Composer that the
// runtime hands in (every other member is the real one's), and hands the project's compiled-form content
// (explicit composer and changed ints) a wrapped composer wherever the runtime calls it.
@file:OptIn(InternalComposeApi::class)

package H

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.unit.Density
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlinx.coroutines.CoroutineScope

class p_2 private constructor(composer: Composer) : runtime.UiComposer(composer) {
    fun S(key: Int): p_2 = also { composer.startRestartGroup(key) }

    fun s(): Scope? = composer.endRestartGroup()?.let(::Scope)

    fun y(): Boolean = composer.skipping

    fun M() = composer.skipToGroupEnd()

    fun R(key: Int) = composer.startReplaceGroup(key)

    /** Ends a node (true) or a group (false). */
    fun p(node: Boolean) = if (node) composer.endNode() else composer.endReplaceGroup()

    /** The remembered value, or [l_2.a] where the slot is empty. */
    fun H(): Any? = composer.rememberedValue().let { if (it === Composer.Empty) l_2.a else it }

    fun a0(value: Any?) = composer.updateRememberedValue(value)

    fun f(value: Any?): Boolean = composer.changed(value)

    fun h(value: Any?): Boolean = composer.changedInstance(value)

    fun d(value: Int): Boolean = composer.changed(value)

    fun g(value: Boolean): Boolean = composer.changed(value)

    fun c(value: Float): Boolean = composer.changed(value)

    /** The value of [local] (or of the local a Q.l_2 or y_2 adapter holds); typography, color scheme, density and
     *  saveable-state registry come in their adapters. */
    fun k(local: Any): Any? = when (val value = composer.consume(if (local is Q.l_2) local.local else if (local is y_2) local.local else local as CompositionLocal<*>)) {
        is Typography -> E.n2_2(value)
        is ColorScheme -> E.U_2(value)
        is Density -> N0.b_2(value)
        is SaveableStateRegistry -> Q.j_2.of(value)
        else -> value
    }

    fun m(): CompositionLocalMap = composer.currentCompositionLocalMap

    val P_3: Int get() = composer.compoundKeyHash

    val O: Boolean get() = composer.inserting

    fun U() = composer.startReusableNode()

    fun <T> l(factory: () -> T) = composer.createNode(factory)

    fun d0() = composer.useNode()

    fun O() = composer.startDefaults()

    fun x(): Boolean = composer.defaultsInvalid

    fun q() = composer.endDefaults()

    /** The scope that endRestartGroup returns; setting [d] hands the restart block to updateScope. */
    class Scope(private val scope: ScopeUpdateScope) {
        var d: Any? = null
            set(block) {
                field = block
                scope.updateScope { c, changed -> uncheckedCast<(Any?, Any?) -> Any?>(block)(of(c), changed) }
            }
    }

    /**
     * A compiled-form block as the runtime calls it: each argument it hands in (composer, coroutine
     * scope, continuation) is given to the block wrapped, so the block's casts to the adapter types hold.
     */
    /**
     * A compiled-form block as the runtime calls it: each argument it hands in (composer, coroutine
     * scope, continuation) is given to the block wrapped, so the block's casts to the adapter types hold.
     */
    class Block(val block: Any?) : Function2<Any?, Any?, Any?>, Function3<Any?, Any?, Any?, Any?>,
        Function4<Any?, Any?, Any?, Any?, Any?>, FunctionBase<Any?> {
        /**
         * The block's own arity, which Kotlin's casts to a function type check; a source-form content
         * class (below) counts its member's parameters, at least an item content's three.
         */
        override val arity: Int = when (block) {
            is FunctionBase<*> -> block.arity
            is Function0<*> -> 0
            is Function1<*, *> -> 1
            is Function2<*, *, *> -> 2
            is Function3<*, *, *, *> -> 3
            else -> block?.let { sourceMember(it.javaClass).orElse(null)?.parameterCount?.coerceAtLeast(3) } ?: 4
        }

        override fun invoke(a: Any?, b: Any?) =
            member(a, b) ?: uncheckedCast<(Any?, Any?) -> Any?>(block)(adapt(a), adapt(b))

        override fun invoke(a: Any?, b: Any?, c: Any?) =
            member(a, b, c) ?: uncheckedCast<(Any?, Any?, Any?) -> Any?>(block)(adapt(a), adapt(b), adapt(c))

        override fun invoke(a: Any?, b: Any?, c: Any?, d: Any?) =
            member(a, b, c, d) ?: uncheckedCast<(Any?, Any?, Any?, Any?) -> Any?>(block)(adapt(a), adapt(b), adapt(c), adapt(d))

        /**
         * A source-form content class (a project class whose content is a composable member, not a
         * compiled lambda: the compiler gives such a class no plain invoke): its member is called with
         * the leading arguments it takes, then the composer and changed flags. Null for a compiled block.
         */
        private fun member(vararg args: Any?): Any? {
            val method = sourceMembers.getOrPut(block!!.javaClass) { sourceMember(block.javaClass) }.orElse(null) ?: return null
            val lead = method.parameterCount - 2
            method.invoke(block, *args.copyOfRange(0, lead), adapt(args[args.size - 2]), args[args.size - 1])
            return kotlin.Unit
        }

        override fun equals(other: Any?) = other is Block && other.block == block

        override fun hashCode() = block.hashCode()
    }

    companion object {
        private val sourceMembers = java.util.concurrent.ConcurrentHashMap<Class<*>, java.util.Optional<java.lang.reflect.Method>>()

        /** The composable member of a class that has no plain invoke: invoke or content ending in (Composer, int). */
        private fun sourceMember(type: Class<*>): java.util.Optional<java.lang.reflect.Method> {
            if (type.methods.any { m ->
                    m.name == "invoke" && !java.lang.reflect.Modifier.isAbstract(m.modifiers) && m.parameterTypes.all { it == Any::class.java }
                }
            ) return java.util.Optional.empty()
            return java.util.Optional.ofNullable(type.methods.filter { m ->
                val p = m.parameterTypes
                (m.name == "invoke" || m.name == "content") && m.returnType == Void.TYPE && p.size >= 2 &&
                    p[p.size - 2] == Composer::class.java && p[p.size - 1] == Int::class.javaPrimitiveType
            }.maxByOrNull { it.parameterCount })
        }


        @JvmStatic fun of(composer: Composer): p_2 = composer as? p_2 ?: p_2(composer)

        /** [value] as the project's compiled classes cast it: composer, scope and continuation wrapped. */
        @JvmStatic fun <T> adapt(value: T): T = uncheckedCast(
            when (value) {
                is Composer -> of(value)
                is x1.c_2 -> value
                is Continuation<*> -> x1.c_2.of(value)
                is P1.w_2 -> value
                is CoroutineScope -> P1.w_2.of(value)
                else -> value
            }
        )

        /** A block the runtime may call with a real composer: wrapped unless it wraps itself or is the runtime's own lambda. */
        @JvmStatic fun block(block: Any?): Any? =
            if (block is Block || block is P.a_2 || block is androidx.compose.runtime.internal.ComposableLambda) block else Block(block)

        /** Runs the real composable [content] in the composition of [composer] (for explicit-composer callers). */
        @JvmStatic fun draw(composer: Composer, content: @Composable () -> Unit) {
            uncheckedCast<(Composer, Int) -> Unit>(content)(composer, 0)
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun <T> uncheckedCast(value: Any?): T = value as T
    }
}
